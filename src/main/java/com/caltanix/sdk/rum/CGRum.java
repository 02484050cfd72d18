/*
 * One shared instance writes each real-user-monitoring action to the Android log at debug level,
 * marked as rum.
 */
package com.caltanix.sdk.rum;

import com.caltanix.sdk.utils.LogUtil;

/**
 * Real-user-monitoring actions, written to the SDK's rum log.
 */
public class CGRum {

    private static final CGRum instance = new CGRum();

    public static CGRum getInstance() {
        return instance;
    }

    public void sendEventAction(String event, RumChannel channel) {
        // With channel Payment and event pay, the line reads "(rum) CGRum Payment pay".
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, "CGRum", channel + " " + event);
    }
}
