package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Calls the passport as the SDK does, for what a test needs done beside the game. */
final class Passport {

    /** The passport's answer: its data, or its error. */
    static Object call(String method, String... fields) throws InterruptedException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        // Fields alternate name and value; an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        // A one-slot array, because the listener cannot assign a local variable.
        Object[] answer = new Object[1];
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                answer[0] = data;
            }

            @Override
            public void onError(CGError error) {
                answer[0] = error;
            }
        });
        // Blocks until either callback fires; a request that never answers keeps the test waiting.
        GameRun.waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** The data of a call that must succeed. */
    static JSONObject data(String method, String... fields) throws InterruptedException {
        Object answer = call(method, fields);
        if (answer instanceof CGError) {
            // A passport error becomes a test failure that shows its JSON.
            throw new AssertionError(((CGError) answer).toJsonString());
        }
        return (JSONObject) answer;
    }
}
