package com.caltanix.sdk;

/**
 * The facade through which modules tell each other what happened.
 */
public class CGDataControl {

    /** The user logged in: it becomes the SDK's current user and every module is told. */
    public static void logUserLogin(String userId) {
        ContextConstantUtils.setUserId(userId);
        for (BaseModule module : CGSdk.getModules()) {
            module.onUserLogin(userId);
        }
    }

    /** A new account was made for the user: every module is told. */
    public static void logNewUser(String userId) {
        for (BaseModule module : CGSdk.getModules()) {
            module.onNewUser(userId);
        }
    }
}
