package com.caltanix.sdk.utils;

/**
 * Signatures of the SDK's requests.
 */
public class EncryptionUtils {

    /** The BI request signature: md5 of tag, timestamp and key joined together. */
    public static String makeSignature(String tag, String timestamp, String key) {
        return DeviceUtils.md5(tag + timestamp + key);
    }
}
