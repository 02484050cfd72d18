package com.caltanix.sdk.utils.VerificationTool;

import android.util.Log;

/**
 * The SDK integration check: results that an integrator verifies on the development machine,
 * written to the device log.
 */
public class VerificationUtils {

    private static final String TAG = "CGSdkVerification";

    /** Whether an integration check session is running; none is started in a game build. */
    public static boolean isSdkVerifyCheckStart() {
        // Always false here, so callers' verification branches never run.
        return false;
    }

    public static void FunctionSendToPc(String type, String content, int flag) {
        // Logged at info level under TAG, as type(flag): content.
        Log.i(TAG, type + "(" + flag + "): " + content);
    }
}
