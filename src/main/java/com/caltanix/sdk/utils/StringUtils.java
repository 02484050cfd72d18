package com.caltanix.sdk.utils;

public class StringUtils {

    /** Appends "/" when the text does not end with one: "api.host" gives "api.host/". */
    public static String supplementingSlash(String text) {
        return text.endsWith("/") ? text : text + "/";
    }
}
