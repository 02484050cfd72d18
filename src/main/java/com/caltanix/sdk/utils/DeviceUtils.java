package com.caltanix.sdk.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.UUID;

/**
 * Facts about the device and the installed game.
 */
public class DeviceUtils {

    public static boolean isNotificationEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing notification service counts as disabled.
        return manager != null && manager.areNotificationsEnabled();
    }

    /** Lower-case hex md5 of the text's UTF-8 bytes. */
    public static String md5(String text) {
        try {
            // Every Java platform must provide MD5, so the catch only satisfies the checked
            // exception. A null text throws.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns negative bytes into 0..255, and %02x pads them, so the result is
                // always 32 characters.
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
            // Reads this app's own package, so the catch is there for the checked exception.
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
        // The id survives restarts but not a cleared app data store or a reinstall.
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

    /** Android's id for this device and app, or null when the system gives none. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The guest id kept under "guid"; one is made (md5 of the Android id and the time) when none is. */
    public static String retrieveOrCreateGuid(Context context) {
        String guid = LocalStorageUtils.retrieve(context, "guid", null);
        if (guid == null) {
            // A null Android id is hashed as the text "null" plus the time, so guids still differ
            // by creation time.
            guid = md5(getAndroidId(context) + System.currentTimeMillis());
            LocalStorageUtils.save(context, "guid", guid);
        }
        return guid;
    }

    /** A mainland mobile number, by the configured pattern or, with none, 1 and ten more digits. */
    public static boolean isChinaPhoneLegal(String pattern, String phone) {
        // A null or empty pattern falls back to the default. Pattern.matches needs the whole
        // number to match: 11 digits, starting 13 to 19.
        String regex = pattern == null || pattern.isEmpty() ? "^1[3-9]\\d{9}$" : pattern;
        return phone != null && Pattern.matches(regex, phone);
    }

    public static boolean isEmailAddress(String email) {
        return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
    }

    /** A password of 6 to 20 letters, digits or punctuation. */
    public static boolean isMobilePassword(String password) {
        // Printable ASCII from '!' to '~' only, so spaces and non-ASCII letters fail.
        return password != null && Pattern.matches("^[\\x21-\\x7e]{6,20}$", password);
    }

    /** The language code of the locale, such as "zh". */
    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The Wi-Fi interface's hardware address as "aa:bb:..", or null when there is none. */
    public static String getMacAddress(Context context) {
        try {
            // Only the interface named wlan0 is read. Any other interface name gives null.
            NetworkInterface wifi = NetworkInterface.getByName("wlan0");
            byte[] address = wifi == null ? null : wifi.getHardwareAddress();
            if (address == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (byte b : address) {
                // A colon goes only between bytes, so six bytes give 17 characters.
                text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
            }
            return text.toString();
        } catch (SocketException e) {
            return null;
        }
    }

    /** The hex SHA-1 of the game's signing certificate, or "" when it cannot be read. */
    public static String getSHA1Signature(Context context) {
        try {
            // Only the first certificate is hashed.
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                // Upper-case hex, unlike md5 above; SHA-1 gives 40 characters.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /** The device's time zone id, such as "Asia/Shanghai". */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
