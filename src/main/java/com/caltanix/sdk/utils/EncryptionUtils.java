package com.caltanix.sdk.utils;

import android.util.Base64;

import com.caltanix.sdk.ContextConstantUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures and encryption of the SDK's requests and payloads.
 */
public class EncryptionUtils {

    /** The BI request signature: md5 of tag, timestamp and key joined together. */
    public static String makeSignature(String tag, String timestamp, String key) {
        // Plain concatenation with no separators. Changing the order changes every signature.
        return DeviceUtils.md5(tag + timestamp + key);
    }

    /**
     * The passport request signature, sent as the Authorization header: "FP <game id>:" and the
     * base64 HMAC-SHA256, keyed with the game key, of the parameters sorted by name as k=v&k=v;
     * a parameter with no value is not sent, so it is not signed.
     */
    public static String makeSignatureV3(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts keys by String order, so upper case comes before lower case. A null key
        // throws.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            // Keys and values are not URL-encoded. For example, b=2 and a=1 sign as "a=1&b=2".
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty game key cannot make a SecretKeySpec; that failure ends up as an
            // IllegalStateException.
            mac.init(new SecretKeySpec(ContextConstantUtils.getGameKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            return "FP " + ContextConstantUtils.getGameId() + ":" + base64Encode(signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES (ECB, PKCS5 padding) of the text's UTF-8 bytes; the key's UTF-8 bytes are cut or padded
     * with zeros to 16 bytes.
     */
    public static byte[] encryptAES(String plain, String key) throws Exception {
        // A 20-byte key keeps its first 16 bytes, and a 5-byte key gets 11 zero bytes added.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Encode(byte[] data) {
        // NO_WRAP keeps the output on one line, which a header value needs.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
