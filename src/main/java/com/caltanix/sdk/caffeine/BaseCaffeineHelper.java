package com.caltanix.sdk.caffeine;

import org.json.JSONObject;

/**
 * A push adapter of the caffeine module, found by name (com.caltanix.sdk.caffeine.<name>.CG<Name>Helper).
 */
public abstract class BaseCaffeineHelper {

    public abstract void initialize(JSONObject config);

    public abstract void onUserLogin(String funplusId);

    /**
     * Optional hook; does nothing unless an adapter overrides it.
     */
    public void onStart() {
    }
}
