package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's global context: the application, the game activity, the game's id and key, the
 * current user and a shared in-memory key-value store. CGSdk sets it up.
 */
public class ContextConstantUtils {

    /**
     * Reported by getSdkVersion; it is not read from the config.
     */
    private static final String SDK_VERSION = "7.1.0";

    private static Application application;
    private static Activity currentActivity;
    private static String gameId;
    private static String gameKey;
    private static String userId;
    /**
     * One object for the process, never replaced, so a held reference sees every update.
     */
    private static final UserInfo currentUser = new UserInfo();
    private static boolean isAppInForeground;
    /**
     * Guarded by its own lock; the other fields are set and read without one.
     */
    private static final Map<String, Object> normalKV = new HashMap<String, Object>();
    private static JSONObject configParams = new JSONObject();
    private static String sessionKey;
    private static boolean isIdCardVerify;

    /** A media-channel build: the channel's SDK takes the place of the login window and the chooser. */
    public static boolean IS_MEDIA_CN = false;
    /** An offline game: a purchase reports its product and cargo rather than its order. */
    public static boolean IS_OFFLINE_GAMES = false;
    /** A review build, which hides what a review must not see. */
    public static boolean IS_VERSION_SIGNATURE = false;

    /**
     * The id is stored under CONTEXT_UTILS_RECENTLY_GAMEID only when non-null, so a null id keeps
     * the one stored before.
     */
    static void init(Activity activity, String id, String key) {
        application = activity.getApplication();
        currentActivity = activity;
        gameId = id;
        gameKey = key;
        if (id != null) {
            LocalStorageUtils.save(activity, "CONTEXT_UTILS_RECENTLY_GAMEID", id);
        }
    }

    static void setConfigParams(JSONObject config) {
        configParams = config;
    }

    /** A value of the SDK config, or null when it has none. */
    public static String getConfigParams(String key) {
        // Before CGSdk.onCreate the config is empty, so every key gives null. A non-string value
        // comes back as text, e.g. 3 as "3".
        return configParams.optString(key, null);
    }

    static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    static void setIsAppInForeground(boolean inForeground) {
        isAppInForeground = inForeground;
    }

    /**
     * Set by CGDataControl on login, and to null on logout.
     */
    static void setUserId(String id) {
        userId = id;
    }

    public static Application getApplication() {
        return application;
    }

    /** The game activity, or null when there is none. */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The activity in front, or the application when there is none. */
    public static Context getActiveContext() {
        // Null before init has run.
        return currentActivity != null ? currentActivity : application;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    /** The logged-in user's id, or null when nobody is logged in. */
    public static String getUserId() {
        return userId;
    }

    /** The logged-in session's key, or null before a login. */
    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setSessionKey(String key) {
        sessionKey = key;
    }

    public static void setIsIdCardVerify(boolean verified) {
        isIdCardVerify = verified;
    }

    /** Whether the logged-in player's real name is verified. */
    public static boolean isIdCardVerify() {
        return isIdCardVerify;
    }

    /** The device's address as the SDK's servers see it; null when none told it. */
    public static String getExternalIp() {
        // Whatever stores "external_ip" must store a String, or this cast throws
        // ClassCastException.
        return (String) getNormalKV("external_ip");
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static Object getNormalKV(String key) {
        synchronized (normalKV) {
            return normalKV.get(key);
        }
    }

    public static void setNormalKV(String key, Object value) {
        synchronized (normalKV) {
            normalKV.put(key, value);
        }
    }
}
