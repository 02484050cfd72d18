// Stand-in for the Tencent push SDK's settings (the push service is not rebuilt here): it keeps
// what it is given.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class XGPushConfig {

    private static final Map<String, Object> settings = new HashMap<String, Object>();

    private static void set(String key, Object value) {
        synchronized (settings) {
            settings.put(key, value);
        }
    }

    /** What was set, by setting name (e.g. "debug", "otherPush", "miPushAppId"), or null. */
    public static Object get(String key) {
        synchronized (settings) {
            return settings.get(key);
        }
    }

    public static void enableDebug(Context context, boolean debug) {
        set("debug", debug);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        set("otherPush", enable);
    }

    public static void setMiPushAppId(Context context, String appId) {
        set("miPushAppId", appId);
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        set("miPushAppKey", appKey);
    }

    public static void setMzPushAppId(Context context, String appId) {
        set("mzPushAppId", appId);
    }

    public static void setMzPushAppKey(Context context, String appKey) {
        set("mzPushAppKey", appKey);
    }

    public static void setOppoPushAppId(Context context, String appId) {
        set("oppoPushAppId", appId);
    }

    public static void setOppoPushAppKey(Context context, String appKey) {
        set("oppoPushAppKey", appKey);
    }
}
