/*
 * Singleton BI module. initialize reads the endpoint, app tag and key from its config section,
 * saves the key to local storage and marks the module initialized. sdkInnerEventReport builds one
 * JSON event, signs the request URL and queues it through NetworkUtils, only logging the outcome.
 * Before initialize, the endpoint, tag and key are empty strings.
 */
package com.caltanix.sdk.bi;

import android.content.Context;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BI event reporting: the collector's endpoint and the BI app tag and key that sign events,
 * from the config's "bi" section.
 */
public class CGBi extends BaseModule {

    private static final String LOG_TAG = CGBi.class.getSimpleName();
    private static final String DATA_VERSION = "2.0";
    private static final CGBi instance = new CGBi();

    private String endpoint = "";
    private String appTag = "";
    private String appKey = "";

    public static CGBi getInstance() {
        return instance;
    }

    private CGBi() {
    }

    @Override
    public void initialize(JSONObject config) {
        // optString yields "" for an absent key, so a missing setting leaves an empty string, not
        // null.
        endpoint = config.optString("endpoint");
        appTag = config.optString("app_tag");
        appKey = config.optString("app_key");
        // Rewritten under "bi_app_key" on every initialize.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "bi_app_key", appKey);
        moduleInitialized = true;
    }

    /** The collector URL, "" when none is configured. */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * The static getters read the singleton's current fields, so they return "" before initialize.
     */
    public static String getBiServerUrl() {
        return instance.endpoint;
    }

    public static String getDataVersion() {
        return DATA_VERSION;
    }

    /** Sends one SDK event (properties as JSON text) to the collector, signed with the event type's tag and key. */
    public void sdkInnerEventReport(String eventName, BiSingleEventName type, String jsonProperties) {
        // One timestamp serves both the body's "ts" and the URL's timestamp and signature, so the
        // two always match.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String userId = ContextConstantUtils.getUserId();
        JSONObject event;
        // A jsonProperties string that does not parse as a JSON object throws here, so the event
        // is logged and dropped with nothing sent.
        try {
            event = new JSONObject()
                    .put("data_version", DATA_VERSION)
                    .put("app_id", appTag)
                    .put("ts", timestamp)
                    .put("event", eventName)
                    .put("user_id", userId == null ? "never_login" : userId)
                    .put("properties", new JSONObject(jsonProperties));
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, eventName + " not reported: " + e);
            return;
        }
        // The request is signed with the event type's tag and key, not appTag and appKey, which
        // only gives the body's app_id. The result has the form
        // <endpoint>?tag=<tag>&timestamp=<ts>&num=1&signature=<sig>, with num=1 because each
        // request carries one event.
        String url = endpoint + "?tag=" + type.getTag() + "&timestamp=" + timestamp + "&num=1&signature="
                + EncryptionUtils.makeSignature(type.getTag(), timestamp, type.getKey());
        // Both listeners only log, so the caller never learns whether the event arrived.
        NetworkUtils.add(new CGStringRequest(url, event.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, eventName + " reported");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, eventName + " not reported: " + error);
            }
        }));
    }

    /** The store that installed the game, or null when it was installed otherwise. */
    public String getInstallSource() {
        Context context = ContextConstantUtils.getApplication();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String getAppTag() {
        return instance.appTag;
    }

    public static String getAppKey() {
        return instance.appKey;
    }
}
