package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persistent key-value store, kept in the app's private SharedPreferences.
 */
public class LocalStorageUtils {

    private static final String PREFERENCES_NAME = "cgsdk_local_storage";
    private static final String PRIVACY_AGREEMENT_STATUS = "dd_privacy_agreement_status";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void wipe(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static void save(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean retrieveBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    /** Whether the player agreed to the privacy terms; false until a choice is stored. */
    public static boolean getPrivacyAgreementStatus(Context context) {
        return retrieveBoolean(context, PRIVACY_AGREEMENT_STATUS, false);
    }

    public static void setPrivacyAgreementStatus(Context context, boolean agreed) {
        save(context, PRIVACY_AGREEMENT_STATUS, agreed);
    }
}
