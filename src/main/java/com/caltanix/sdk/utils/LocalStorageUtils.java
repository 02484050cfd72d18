/*
 * Persists the SDK's values in one private SharedPreferences file that every method opens through
 * preferences. Typed save and retrieve pairs store strings, booleans, ints and longs; writeObject
 * and readObject keep serialized objects as base64 text on top of the string pair; the
 * first-launch time and the privacy choice live under fixed keys. Writes use apply, so memory is
 * updated at once and the disk write happens in the background, and a read right after a write
 * sees the new value.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The SDK's persistent key-value store, kept in the app's private SharedPreferences.
 */
public class LocalStorageUtils {

    private static final String PREFERENCES_NAME = "cgsdk_local_storage";
    private static final String PRIVACY_AGREEMENT_STATUS = "dd_privacy_agreement_status";

    private static SharedPreferences preferences(Context context) {
        // Going through the application context lets callers pass any context, such as an
        // activity, and still reach the same file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Keys share one namespace across types: reading a key with a getter of another type than the
     * one that saved it throws ClassCastException.
     */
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

    public static void save(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static int retrieveInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void save(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static long retrieveLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    /** Keeps the object, Java-serialized, as base64 text. */
    public static void writeObject(Context context, String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the stream's buffered bytes; reading the array before that could
            // give incomplete data.
            out.close();
            // NO_WRAP keeps the text on one line, and readObject decodes with the same flag.
            save(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The object kept by writeObject, or null when there is none or it cannot be read. */
    public static Object readObject(Context context, String key) {
        String text = retrieve(context, key, null);
        if (text == null) {
            return null;
        }
        // Text that is not valid base64, or a stream whose class no longer matches, throws here
        // and is caught below, so the result is null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** When the SDK first ran on this install, in ms since the epoch; kept from the first call. */
    public static long getFirstLaunchTs(Context context) {
        long first = retrieveLong(context, "first_launch_ts", 0L);
        // 0 stands for "not stored yet": the first call saves its current time, and every later
        // call returns that same value.
        if (first == 0L) {
            first = System.currentTimeMillis();
            save(context, "first_launch_ts", first);
        }
        return first;
    }

    /** Whether the player agreed to the privacy terms; false until a choice is stored. */
    public static boolean getPrivacyAgreementStatus(Context context) {
        return retrieveBoolean(context, PRIVACY_AGREEMENT_STATUS, false);
    }

    public static void setPrivacyAgreementStatus(Context context, boolean agreed) {
        save(context, PRIVACY_AGREEMENT_STATUS, agreed);
    }
}
