package com.funplus.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The session that the SDK's earlier versions kept; CGSessionCN reads one left in storage once and
 * turns it into its JSON form.
 */
public class FunplusSession implements Serializable {

    /**
     * Must stay 1L, or stored sessions fail with InvalidClassException. The class name, package
     * and field names must stay too for old files to read.
     */
    private static final long serialVersionUID = 1L;

    private String accountType;
    private String fpid;
    private String sessionKey;
    private String email;
    private long expireOn;

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            // put with a null value removes the key, so null fields are left out of the JSON
            // instead of written as null.
            json.put("account_type", accountType);
            json.put("fpid", fpid);
            json.put("session_key", sessionKey);
            json.put("email", email);
            json.put("expire_on", expireOn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
