// Stand-in for the Reyun tracking SDK (the tracking service is not rebuilt here): it records what
// it is given, makes up a device id at start, and answers the attribution query on the main
// thread with an attribution made from the start parameters, as the service would.
package com.reyun.tracking.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.reyun.tracking.utils.IAttributionQueryListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Tracking {

    private static IAttributionQueryListener attributionListener;
    private static InitParameters parameters;
    private static String deviceId = "";
    private static boolean debugMode;
    /** What the game reported, one line each ("event name {k=v}", "login uid", "order id ..."). */
    public static final List<String> reported = Collections.synchronizedList(new ArrayList<String>());

    public static void setAttributionQueryListener(IAttributionQueryListener listener) {
        attributionListener = listener;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void initWithKeyAndChannelId(Context context, final InitParameters initParameters) {
        parameters = initParameters;
        deviceId = UUID.randomUUID().toString();
        final IAttributionQueryListener listener = attributionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onComplete(200, new JSONObject().put("channel_id", String.valueOf(initParameters.channelId))
                                .put("device_id", deviceId).put("attribution", "organic").toString());
                    } catch (JSONException e) {
                        listener.onComplete(500, e.getMessage());
                    }
                }
            });
        }
    }

    /** The parameters the SDK was started with, or null before a start. */
    public static InitParameters getInitParameters() {
        return parameters;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setLoginSuccessBusiness(String accountId) {
        reported.add("login " + accountId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        reported.add("register " + accountId);
    }

    public static void setEvent(String eventName) {
        reported.add("event " + eventName);
    }

    public static void setEvent(String eventName, Map<String, String> params) {
        reported.add("event " + eventName + " " + params);
    }

    public static void setOrder(String transactionId, String currencyType, float amount) {
        reported.add("order " + transactionId + " " + currencyType + " " + amount);
    }

    public static void setPayment(String transactionId, String payType, String currencyType, float amount) {
        reported.add("payment " + transactionId + " " + payType + " " + currencyType + " " + amount);
    }
}
