package com.caltanix.sdk.utils;

/**
 * The environment the SDK runs against ("production" or "sandbox"), from the SDK config.
 */
public class RuntimeConstantsUtils {

    private static String environment = "production";

    public static void setEnvironment(String env) {
        environment = env;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static boolean isProduction() {
        return "production".equals(environment);
    }
}
