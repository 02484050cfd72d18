/*
 * Volley calls getParams for the form body and getHeaders for the headers, then decodes the reply
 * with the charset named in its headers and parses it as one JSON object. A reply that parses goes
 * to the listener; one that doesn't becomes a ParseError for the error listener. setAuth and
 * setNetworkExtendedParameters only matter if they are called before the request is queued.
 */
package com.caltanix.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that sends its parameters as a form and reads a JSON object back; setAuth
 * signs it with an Authorization header.
 */
public class CGJsonRequest extends Request<JSONObject> {

    /**
     * Kept as the caller's own map, not a copy, so getParams reads whatever it holds when Volley
     * builds the body.
     */
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;
    private NetworkExtendedParameters networkExtendedParameters;

    public CGJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The short form always sends a POST, so the parameters travel as a form body.
        this(Method.POST, url, params, listener, errorListener);
    }

    public CGJsonRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    /** The module the request comes from, sent as headers. */
    public void setNetworkExtendedParameters(NetworkExtendedParameters parameters) {
        networkExtendedParameters = parameters;
    }

    /** The parameters that have a value; a null value is left out. */
    @Override
    protected Map<String, String> getParams() {
        // Filtered into a new map, so the caller's map is never changed.
        Map<String, String> sent = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                sent.put(entry.getKey(), entry.getValue());
            }
        }
        return sent;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Starts from an empty map; headers from the base class are not merged in.
        Map<String, String> headers = new HashMap<String, String>();
        if (networkExtendedParameters != null) {
            // String.valueOf sends a null name as the text "null" rather than leaving the header
            // out.
            headers.put("X-CG-Module", String.valueOf(networkExtendedParameters.moduleName));
            headers.put("X-CG-Sub-Module", String.valueOf(networkExtendedParameters.subModuleName));
        }
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // With no charset in Content-Type the body is read as UTF-8; "application/json;
            // charset=ISO-8859-1" would be read as Latin-1.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            // A bad charset or body that is not a JSON object both end here, so the error listener
            // is called and deliverResponse is not.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Reached only when parseNetworkResponse succeeded.
        listener.onResponse(response);
    }
}
