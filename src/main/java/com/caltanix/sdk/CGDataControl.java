package com.caltanix.sdk;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The facade through which modules tell each other what happened.
 */
public class CGDataControl {

    /**
     * Each setter stores the caller's list itself, so later changes to that list show here; a null
     * list is stored and returned as null.
     */
    private static List<String> socialTypeList = new ArrayList<String>();
    private static List<String> verifiableSocialTypeList = new ArrayList<String>();
    private static List<String> recommendList = new ArrayList<String>();
    private static List<String> chinaBindDetailList = new ArrayList<String>();
    private static List<String> socialBindList = new ArrayList<String>();

    /** The social types the login windows show. */
    public static void setTypeList(List<String> types) {
        socialTypeList = types;
    }

    public static List<String> getSocialTypeList() {
        return socialTypeList;
    }

    /** The social types whose adapters started, so a login with them can work. */
    public static void setVerifiableSocialTypeList(List<String> types) {
        verifiableSocialTypeList = types;
    }

    public static List<String> getVerifiableSocialTypeList() {
        return verifiableSocialTypeList;
    }

    /** The social types the login windows mark as recommended. */
    public static void setRecommendList(List<String> types) {
        recommendList = types;
    }

    public static List<String> getRecommendList() {
        return recommendList;
    }

    /** The platform ids bound to the logged-in account, e.g. "wx:&lt;openid&gt;". */
    public static void setChinaBindDetailList(List<String> list) {
        chinaBindDetailList = list;
    }

    public static List<String> getChinaBindDetailList() {
        return chinaBindDetailList;
    }

    /** The platform keys bound to the logged-in account, e.g. "wx", "mobile". */
    public static void setSocialBindList(List<String> list) {
        socialBindList = list;
    }

    public static List<String> getSocialBindList() {
        return socialBindList;
    }

    /** Logs the user in with a social platform (lower-case type); the module that serves it answers. */
    public static void loginSocial(String socialType, CGCallback callback) {
        // Every started module gets the call; when no module serves the type, the callback is
        // never answered.
        for (BaseModule module : CGSdk.getModules()) {
            module.onSocialLogin(socialType, callback);
        }
    }

    /**
     * Calls a module's public method by "Module.method", e.g. "Social.logout" on CGSocial, and
     * returns its result; null when no started module has that name or the call fails.
     */
    public static Object callApi(String api, Class<?>[] parameterTypes, Object... args) {
        // The api must hold a dot: "Social.logout" splits into "Social" and "logout", and anything
        // after a second dot is ignored.
        String[] parts = api.split("\\.");
        for (BaseModule module : CGSdk.getModules()) {
            // The first module whose simple class name matches wins, e.g. CGAccount for "Account".
            if (module.getClass().getSimpleName().equals("CG" + parts[0])) {
                try {
                    // Only public methods are found, and parameterTypes must match the declaration
                    // exactly, e.g. boolean.class, not Boolean.class.
                    Method method = module.getClass().getMethod(parts[1], parameterTypes);
                    return method.invoke(module, args);
                } catch (Exception e) {
                    LogUtil.terminal(LogUtil.LogType.e, null, "CGDataControl", "callApi " + api + " failed: " + e);
                    return null;
                }
            }
        }
        return null;
    }

    /** The user logged in: it becomes the SDK's current user and every module is told. */
    public static void logUserLogin(String userId) {
        // Set before the modules are told, so they already read the new id from
        // ContextConstantUtils.
        ContextConstantUtils.setUserId(userId);
        for (BaseModule module : CGSdk.getModules()) {
            module.onUserLogin(userId);
        }
    }

    /** A payment's event: the modules that trace data are told, with what it was about. */
    public static void logPayment(String productId, String orderId, String amount, Map<String, String> extra, JSONObject data) {
        // A given data object is filled in place; extra is put last, so an extra "amount" replaces
        // the amount argument.
        JSONObject params = data != null ? data : new JSONObject();
        try {
            params.put("product_id", productId).put("order_id", orderId).put("amount", amount);
            if (extra != null) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        traceData("payment", params);
    }

    /** An event of the game's, such as a purchase: the modules that trace data are told. */
    public static void logCommonEvent(String eventName, Map<String, String> params) {
        traceData(eventName, new JSONObject(params));
    }

    private static void traceData(String eventName, JSONObject params) {
        for (BaseModule module : CGSdk.getModules()) {
            module.onTraceData(eventName, params, 0);
        }
    }

    /** The user logged out: the SDK has no current user. */
    public static void logUserLogout() {
        // Only the user id is cleared; no module is told and the session key stays as set.
        ContextConstantUtils.setUserId(null);
    }

    /** A new account was made for the user: every module is told. */
    public static void logNewUser(String userId) {
        for (BaseModule module : CGSdk.getModules()) {
            module.onNewUser(userId);
        }
    }
}
