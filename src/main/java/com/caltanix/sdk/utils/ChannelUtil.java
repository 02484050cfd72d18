package com.caltanix.sdk.utils;

import android.content.Context;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The distribution channel written into the APK as an empty entry META-INF/channel_<name>.
 */
public class ChannelUtil {

    private static final String CHANNEL_PREFIX = "META-INF/channel_";

    /** The APK's channel, or defaultValue when it has none or cannot be read. */
    public static String getChannel(Context context, String defaultValue) {
        // sourceDir is the installed APK. The try closes the zip on every path, including the
        // early return.
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // The first matching entry wins, and a bare "META-INF/channel_" is skipped. For
                // example, META-INF/channel_abc gives "abc".
                if (name.startsWith(CHANNEL_PREFIX) && name.length() > CHANNEL_PREFIX.length()) {
                    return name.substring(CHANNEL_PREFIX.length());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.w, null, "ChannelUtil", "no channel in the APK: " + e);
        }
        return defaultValue;
    }
}
