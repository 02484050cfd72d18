/*
 * Singleton module: for each name in "adapters" it builds a class name, gets that class's instance
 * through its static getInstance, initializes it and keeps it. An adapter that throws is logged
 * and left out, so it receives no later lifecycle or login calls. Every forwarding method loops
 * over the kept adapters in config order.
 */
package com.caltanix.sdk.marketing;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The marketing module: starts each adapter listed in its config ("adapters") with the section
 * of the same name, and hands the game's lifecycle and the user's login on to them.
 */
public class CGMarketing extends BaseModule {

    private static final String LOG_TAG = CGMarketing.class.getSimpleName();
    private static final CGMarketing instance = new CGMarketing();

    /**
     * Insertion order is config order. A name listed twice is initialized twice but stays at its
     * first position.
     */
    private final Map<String, BaseMarketingHelper> marketingHelpers = new LinkedHashMap<String, BaseMarketingHelper>();

    public static CGMarketing getInstance() {
        return instance;
    }

    private CGMarketing() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // getJSONArray throws when "adapters" is missing, so initialize fails before
        // moduleInitialized is set.
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // For example, "Adjust" becomes "adjust" and then the class
            // com.caltanix.sdk.marketing.adjust.CGAdjustHelper. An empty name throws at charAt(0),
            // outside the try, and ends initialize.
            String name = adapters.getString(i).toLowerCase(Locale.getDefault());
            String className = String.format(Locale.getDefault(), "com.caltanix.sdk.marketing.%s.CG%c%sHelper",
                    name, Character.toUpperCase(name.charAt(0)), name.substring(1));
            try {
                BaseMarketingHelper helper = (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
                // A missing section gives the adapter an empty config rather than failing.
                helper.initialize(config.has(name) ? config.getJSONObject(name) : new JSONObject());
                marketingHelpers.put(name, helper);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "marketing adapter " + name + " failed to start: " + e);
            }
        }
        // Set even when every adapter failed to start.
        moduleInitialized = true;
    }

    @Override
    public void onResume() {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onResume();
        }
    }

    @Override
    public void onPause() {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onUserLogin(userId);
        }
    }

    @Override
    public void onNewUser(String userId) {
        for (BaseMarketingHelper helper : marketingHelpers.values()) {
            helper.onNewUser(userId);
        }
    }
}
