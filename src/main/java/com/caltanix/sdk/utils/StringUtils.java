package com.caltanix.sdk.utils;

public class StringUtils {

    /** Appends "/" when the text does not end with one: "api.host" gives "api.host/". */
    public static String supplementingSlash(String text) {
        // Throws NullPointerException on null text.
        return text.endsWith("/") ? text : text + "/";
    }

    /** The phone number with its middle four digits hidden: "13812345678" gives "138****5678". */
    public static String maskPhoneNumber(String phone) {
        // Null, and any length other than 11, come back unchanged and unmasked.
        if (phone == null || phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String convertNullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
