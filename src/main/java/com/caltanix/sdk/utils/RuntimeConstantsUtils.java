package com.caltanix.sdk.utils;

import java.util.Locale;

/**
 * The environment the SDK runs against ("production" or "sandbox"), from the SDK config.
 */
public class RuntimeConstantsUtils {

    /**
     * Stays production until setEnvironment is called.
     */
    private static String environment = "production";
    /**
     * Null until setChinaPassportEndpoint is called.
     */
    private static String chinaPassportEndpoint;

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }

    /** The China passport's client API endpoint, set by the account module from its config. */
    public static void setChinaPassportEndpoint(String endpoint) {
        chinaPassportEndpoint = endpoint;
    }

    public static String getChinaPassportClientEndpoint() {
        return chinaPassportEndpoint;
    }

    /** The system's language code, such as "zh". */
    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isProduction() {
        // Exact, case-sensitive match, so sandbox, any other value and null all give false.
        return "production".equals(environment);
    }
}
