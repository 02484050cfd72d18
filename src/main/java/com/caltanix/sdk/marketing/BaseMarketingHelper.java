/*
 * CGMarketing calls initialize with the adapter's own config section and then forwards lifecycle
 * and login calls. Those calls do nothing by default, so an adapter overrides only the ones it
 * needs.
 */
package com.caltanix.sdk.marketing;

import android.content.Intent;

import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

/**
 * A marketing adapter of the marketing module, found by name
 * (com.caltanix.sdk.marketing.<name>.CG<Name>Helper).
 */
public abstract class BaseMarketingHelper {

    /**
     * Both flags start false and nothing here sets them.
     */
    protected boolean helperInitialized = false;
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract void traceRum(CGNormalReportLog log);

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserLogin(String uid) {
    }

    public void onNewUser(String uid) {
    }
}
