package com.caltanix.sdk.bi;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;

/**
 * BI event reporting: the collector's endpoint and the BI app tag and key that sign events,
 * from the config's "bi" section.
 */
public class CGBi extends BaseModule {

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
        endpoint = config.optString("endpoint");
        appTag = config.optString("app_tag");
        appKey = config.optString("app_key");
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "bi_app_key", appKey);
        moduleInitialized = true;
    }

    /** The collector URL, "" when none is configured. */
    public String getEndpoint() {
        return endpoint;
    }

    public static String getAppTag() {
        return instance.appTag;
    }

    public static String getAppKey() {
        return instance.appKey;
    }
}
