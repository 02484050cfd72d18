package com.caltanix.sdk.suiteproxy;

import android.os.Build;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;

/**
 * One place that hands out the device data that the SDK sends to its servers.
 */
public class CGSPrivacyDataManager {

    private static final CGSPrivacyDataManager instance = new CGSPrivacyDataManager();

    public static CGSPrivacyDataManager getInstance() {
        return instance;
    }

    public String getAndroidID() {
        // Null when the system gives no Android id.
        return DeviceUtils.getAndroidId(ContextConstantUtils.getApplication());
    }

    /** The Adjust id; null, as this build carries no Adjust SDK. */
    public String getAdjustId() {
        return null;
    }

    /** The system's HTTP user agent. */
    public String getUserAgent() {
        // A JVM system property, so it is null when the runtime sets none.
        return System.getProperty("http.agent");
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        // For example, maker "Google" and model "Pixel 7" give "Google Pixel 7".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The push token that was last registered (stored under "CGSDK_push_token"), or null. */
    public String getPushToken() {
        // The stored value may be of any type and is read through toString.
        Object token = ContextConstantUtils.getNormalKV("CGSDK_push_token");
        return token == null ? null : token.toString();
    }
}
