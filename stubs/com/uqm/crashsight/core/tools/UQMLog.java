// Stand-in for CrashSight's logger (not rebuilt here): writes to the Android log.
package com.uqm.crashsight.core.tools;

import android.util.Log;

public class UQMLog {

    private static final String TAG = "CrashSight";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
