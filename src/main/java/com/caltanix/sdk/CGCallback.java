package com.caltanix.sdk;

import org.json.JSONObject;

/**
 * The answer to an SDK request: its data, or the error.
 */
public interface CGCallback {
    void onSuccess(JSONObject data);

    /**
     * The error may be a shared CGError constant, so don't change its fields.
     */
    void onError(CGError error);
}
