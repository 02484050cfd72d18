package com.caltanix.sdk.internal;

import com.caltanix.sdk.CGError;

import org.json.JSONObject;

/**
 * The answer to a passport request: the reply's data, or the error.
 */
public interface URLRequestCallBack {
    /**
     * From CGURLRequestUtils, only the "data" object, and only with status 1.
     */
    void onSuccess(JSONObject result);

    void onFail(CGError error);
}
