/*
 * Records a CGCallback's successes and errors in two separate lists, each kept in arrival order.
 */
package com.caltanix.sdk.social;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A callback that keeps what it is answered. */
class Answers implements CGCallback {
    final List<JSONObject> successes = new ArrayList<JSONObject>();
    final List<CGError> errors = new ArrayList<CGError>();

    @Override
    public void onSuccess(JSONObject data) {
        successes.add(data);
    }

    @Override
    public void onError(CGError error) {
        errors.add(error);
    }

    /**
     * Sums both lists, so waiting on count() > 0 ends at the first answer of either kind.
     */
    int count() {
        return successes.size() + errors.size();
    }
}
