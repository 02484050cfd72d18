package com.caltanix.sdk.utils.LogUtils;

/**
 * Log levels and log kinds of the SDK's structured logs.
 */
public class CGLog {

    public enum LogLevel {
        /**
         * LogUtil writes m as debug.
         */
        d, m, w, e
    }

    /** rum: the log is also a real-user-monitoring event. */
    public enum LogType {
        rum
    }
}
