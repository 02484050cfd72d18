package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error: a code, a message and optional extra detail. The named errors are shared
 * instances.
 */
public class CGError {

    public static final CGError FailToConnectInternet = new CGError(1001, "Failed to connect to the internet");

    private final int errCode;
    private String message;
    private String extra;

    public CGError(int errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", message);
            json.put("extra", extra == null ? "" : extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
