/*
 * Collects every JSON result the Unity bridge hands the game, in arrival order, so tests can wait
 * on the list's size and read the callback name of the newest result.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The game's Unity callback: keeps each result it is handed. */
public class UnityCallback implements CGSDKUnityCallBack {
    public final List<JSONObject> results = new ArrayList<JSONObject>();

    @Override
    public void onCommonResult(String json) {
        try {
            results.add(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed JSON fails the test at once rather than being dropped, so the counts of
            // results stay exact.
            throw new AssertionError(json, e);
        }
    }

    /** The last result's callback name. */
    public String last() throws JSONException {
        // Null on an empty list; getString throws JSONException if the callback name key is
        // absent.
        return results.isEmpty() ? null : results.get(results.size() - 1).getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME);
    }
}
