/*
 * Maps both structured log entries and plain tagged messages onto one private write, which picks
 * Log.e, Log.w or Log.d under the tag CGSdk and prefixes rum messages with "(rum) ".
 */
package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;

/**
 * Writes the SDK's logs to the Android log; rum entries are marked so they can be told apart.
 */
public class LogUtil {

    private static final String TAG = "CGSdk";

    public enum LogType {
        d, w, e
    }

    public enum NetLogType {
        rum
    }

    public static void terminal(CGBaseLogBean log) {
        CGLog.LogLevel level = log.getLogLevel();
        // Levels e and w keep their own; d, m and a null level are all written as debug.
        LogType type = level == CGLog.LogLevel.e ? LogType.e : level == CGLog.LogLevel.w ? LogType.w : LogType.d;
        write(type, log.getLogType() == CGLog.LogType.rum, log.getTag() + " " + log);
    }

    public static void terminal(LogType type, NetLogType netType, String tag, String message) {
        // A null netType is written without the rum mark.
        write(type, netType == NetLogType.rum, tag + " " + message);
    }

    private static void write(LogType type, boolean rum, String message) {
        String text = (rum ? "(rum) " : "") + message;
        switch (type) {
            case e:
                Log.e(TAG, text);
                break;
            case w:
                Log.w(TAG, text);
                break;
            default:
                Log.d(TAG, text);
        }
    }
}
