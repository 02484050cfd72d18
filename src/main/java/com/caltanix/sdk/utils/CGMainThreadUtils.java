package com.caltanix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public class CGMainThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Runs the code at once when already on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs synchronously, so its effects are done before this method returns.
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void runOnUiThreadWithDelay(Runnable runnable, long delayMillis) {
        // Always posts, even from the main thread. A delay of 0 still runs after the current
        // message.
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
