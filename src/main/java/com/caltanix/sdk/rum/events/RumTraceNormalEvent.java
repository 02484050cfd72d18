package com.caltanix.sdk.rum.events;

import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

/**
 * A real-user-monitoring trace: an event name and its properties, written to the rum log.
 */
public class RumTraceNormalEvent {

    private static final String LOG_TAG = "RumTrace";

    private final String eventName;
    private final JsonObject properties;

    public RumTraceNormalEvent(String eventName, JsonObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    /**
     * Logs "<name> <properties>", with the properties as Gson's JSON text; null properties print
     * as "null".
     */
    public void trace() {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, eventName + " " + properties);
    }
}
