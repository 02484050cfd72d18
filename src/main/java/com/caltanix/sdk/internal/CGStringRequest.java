package com.caltanix.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * A Volley string request that may carry a JSON text body; with a body and no method given it is
 * a POST.
 */
public class CGStringRequest extends StringRequest {

    private final String requestBody;

    public CGStringRequest(String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, requestBody, listener, errorListener);
    }

    public CGStringRequest(int method, String url, String requestBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.requestBody = requestBody;
    }

    @Override
    public String getBodyContentType() {
        // Always declares JSON, even when there is no body.
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends nothing. The text goes out as UTF-8, matching the declared charset.
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }
}
