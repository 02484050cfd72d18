// Stand-in for the CrashSight crash-reporting SDK (an outside service, not rebuilt here): it keeps
// the server URL and what initCrashReport was given, and reports nothing anywhere.
package com.uqm.crashsight.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {

    private static String serverUrl;
    private static String appId;
    private static UserStrategy strategy;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String crashAppId, boolean enableUserLog, UserStrategy userStrategy) {
        appId = crashAppId;
        strategy = userStrategy;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /** The app id given to initCrashReport, or null before it ran. */
    public static String getAppId() {
        return appId;
    }

    public static UserStrategy getUserStrategy() {
        return strategy;
    }

    public static class UserStrategy {
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }

        public CrashHandleCallback getCrashHandleCallback() {
            return callback;
        }
    }

    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return new HashMap<String, String>();
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
