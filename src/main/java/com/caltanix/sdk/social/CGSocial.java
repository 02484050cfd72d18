/*
 * Loads the social module from a JSON config and creates one helper per listed adapter by
 * reflection. Each helper that initializes without throwing goes into a map keyed by its
 * lowercased type. It then publishes the visible, verifiable and recommended type lists to
 * CGDataControl. Afterwards, lifecycle and event callbacks go to every registered helper, while
 * login, logout and the logged-in check go only to the helper named by the bundle's "social_type".
 * initialize must run first; until then the map is empty and every routed call does nothing.
 */
package com.caltanix.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGSocial extends BaseModule {
    private static final String LOG_TAG = CGSocial.class.getSimpleName();

    public static final String SOCIAL_MODULE = "social";

    /**
     * Evaluates to "7.1.1.0.0": the "%s.%s" format joins the fixed string and 0 with a dot.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.1.0", 0);

    public static final String SHOW_UI = "enable_show_ui";

    private static final CGSocial instance = new CGSocial();

    /**
     * Holds only helpers whose initialize returned normally; a type whose config or class lookup
     * threw is absent, so routed calls for it are ignored.
     */
    private Map<String, BaseSocialHelper> socialHelpers = new HashMap<>();

    public static CGSocial getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        List<String> types = new ArrayList<>();
        List<String> verifyTypes = new ArrayList<>();
        // "adapters_v2" wins when present; if neither key exists, getJSONArray throws out of
        // initialize and moduleInitialized stays false.
        JSONArray adapters = moduleConfig.getJSONArray(!moduleConfig.has("adapters_v2") ? "adapters" : "adapters_v2");
        for (int i = 0; i < adapters.length(); ++i) {
            String type = adapters.getString(i).toLowerCase(Locale.getDefault());
            try {
                // A type with no config section of its own throws here and is caught below, so it
                // reaches neither the visible list nor the verifiable list.
                JSONObject helperConfig = moduleConfig.getJSONObject(type);
                // enable_show_ui defaults to true, so a section without it is shown. The type is
                // added before the helper is built, so a type whose class lookup fails can still
                // be visible but not verifiable.
                if (helperConfig.optBoolean(SHOW_UI, true)) {
                    types.add(type);
                }
                BaseSocialHelper helper = getHelper(type);
                helper.initialize(helperConfig);
                socialHelpers.put(type, helper);
                verifyTypes.add(type);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(type + " module init fail，check config again" + " - Exception:" + e.getMessage()).build());
            }
        }
        // Set on every run, even when empty, unlike the visible and recommended lists below.
        CGDataControl.setVerifiableSocialTypeList(verifyTypes);

        if(moduleConfig.has("adapters_unloading")) {
            JSONArray adapterUnloadInfo = moduleConfig.getJSONArray("adapters_unloading");
            for(int i = 0; i < adapterUnloadInfo.length(); ++i) {
                // Types to show without loading a helper; they get no map entry, so login for them
                // does nothing.
                types.add(adapterUnloadInfo.getString(i).toLowerCase(Locale.getDefault()));
            }
        }
        // An empty list is not pushed, so whatever CGDataControl held before is left in place.
        if (types.size() > 0) {
            CGDataControl.setTypeList(types);
        }

        List<String> recommendedTypes = new ArrayList<>();

        JSONArray recommendedTypeArray;
        if (moduleConfig.has("recommend_adapters")) {
            recommendedTypeArray = moduleConfig.getJSONArray("recommend_adapters");

            String recommendedType;
            for(int i = 0; i < recommendedTypeArray.length(); ++i) {
                recommendedType = recommendedTypeArray.getString(i).toLowerCase();
                recommendedTypes.add(recommendedType);
            }

            if (recommendedTypes.size() > 0) {
                CGDataControl.setRecommendList(recommendedTypes);
            }

        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + socialHelpers.keySet()).build());
        // Reached only when no step above threw; per-adapter failures are caught in the loop and
        // do not block it.
        moduleInitialized = true;
    }

    @Override
    public boolean isHelperEnabled(String type) {
        // All three checks must pass; a registered helper whose own config disabled it still
        // reports false.
        return isModuleInitialized()
                && socialHelpers.containsKey(type)
                && socialHelpers.get(type).isHelperInitialized();
    }

    public void login(Bundle bundle, CGCallback callback) {
        // The bundle must carry "social_type"; without it, toLowerCase throws. An unknown type is
        // silently ignored and the callback is never called.
        String type = bundle.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(type);
        if (helper != null) {
            helper.login(callback);
        }
    }

    public void logout(Bundle bundle) {
        String type = bundle.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(type);
        if (helper != null) {
            helper.logout();
        }
    }

    public boolean isUserLoggedIn(Bundle bundle) {
        String type = bundle.getString("social_type").toLowerCase(Locale.getDefault());
        BaseSocialHelper helper = socialHelpers.get(type);
        if (null != helper) {
            return helper.isUserLoggedIn();
        } else {
            return false;
        }
    }

    /**
     * Builds the class name from the type, so "alipay" resolves to
     * com.caltanix.sdk.social.alipay.CGAlipayHelper; an empty type throws on charAt(0).
     */
    private BaseSocialHelper getHelper(String type) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        final String lowerType = type.toLowerCase(Locale.getDefault());
        // invokeStaticMethod calls getInstance with no arguments. A class of the wrong type fails
        // the cast with a ClassCastException, which the catch in initialize also handles.
        return (BaseSocialHelper) ReflectionUtils.invokeStaticMethod(
                String.format("com.caltanix.sdk.social.%s.CG%c%sHelper",
                        lowerType, Character.toUpperCase(lowerType.charAt(0)), lowerType.substring(1)),
                "getInstance", null);
    }

    @Override
    public void onPause() {
        // Each helper gets every lifecycle call in map iteration order, which HashMap does not
        // fix.
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onDestroy();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onUserLogin(String userId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE).logLevel(CGLog.LogLevel.d).logs("social onUserLogin: " + userId).build());
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onUserLogin(userId);
            }
        }
    }

    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, SOCIAL_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("social onTraceData eventName: %s , params :%s , whichDataChannel:%d", eventName, params != null ? params.toString() : "null", whichDataChannel))
                .build());
        for (String key : socialHelpers.keySet()) {
            BaseSocialHelper helper = socialHelpers.get(key);
            if (helper != null) {
                helper.onTraceData(eventName, params, whichDataChannel);
            }
        }
    }


    @Override
    public void onSocialLogin(String socialType, CGCallback callback) {
        // Unlike login(Bundle), socialType is not lowercased here, so callers must pass the exact
        // lowercase map key.
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) {
            helper.login(callback);
        }
    }


    @Override
    public void onSocialUserUpdate(String socialType, CGCallback callback) {
        BaseSocialHelper helper = socialHelpers.get(socialType);
        if (helper != null) {
            helper.userUpdate(callback);
        }
    }

}
