/*
 * Builds a CGJsonRequest, signs it with makeSignatureV3 over the same parameter map and queues it
 * with NetworkUtils.add. Either the reply listener or the error listener then calls the callback.
 */
package com.caltanix.sdk.internal;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.NetworkUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Passport requests: signed form parameters; a reply {"status":1,"data":{...}} hands its data on,
 * {"status":0,"error":code} gives that error.
 */
public class CGURLRequestUtils {

    public static void CGJsonRequest(String url, Map<String, String> params, final URLRequestCallBack callback) {
        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // A status of 1 without a data object also counts as failure; a missing "error"
                // gives code 0.
                if (response.optInt("status") == 1 && data != null) {
                    callback.onSuccess(data);
                } else {
                    callback.onFail(CGError.createUnKnowError(response.optInt("error"), response.toString()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The server was never reached: the account-server error code, with the Volley
                // error's text as extra.
                CGError failure = CGError.createUnKnowError(CGError.FailedToConnectToAccountServer.getErrCode(),
                        CGError.FailedToConnectToAccountServer.getMessage());
                failure.setExtra(String.valueOf(error));
                callback.onFail(failure);
            }
        });
        // The signature covers params as they are now, while the body is built later from the same
        // map, so the map must not change after this call.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }
}
