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
        String message = (log.getLogType() == CGLog.LogType.rum ? "(rum) " : "") + log.getTag() + " " + log;
        switch (log.getLogLevel()) {
            case e:
                Log.e(TAG, message);
                break;
            case w:
                Log.w(TAG, message);
                break;
            default:
                Log.d(TAG, message);
        }
    }

    public static void terminal(LogType type, NetLogType netType, String tag, String message) {
        String text = (netType == NetLogType.rum ? "(rum) " : "") + tag + " " + message;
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
