package com.caltanix.sdk.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device and the installed game.
 */
public class DeviceUtils {

    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager != null && manager.areNotificationsEnabled();
    }

    /** Lower-case hex md5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The installed game's version code, or 0 when the package cannot be read. */
    public static int getGameVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The installed game's version name, or "" when the package cannot be read. */
    public static String getGameVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The SDK's id for this install: made up once and kept. */
    public static String getDistinctId(Context context) {
        String id = LocalStorageUtils.retrieve(context, "cg_distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            LocalStorageUtils.save(context, "cg_distinct_id", id);
        }
        return id;
    }

    public static String getOsName() {
        return "android";
    }

    /** The device's time zone id, such as "Asia/Shanghai". */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
