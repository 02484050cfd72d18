/*
 * Base of a social platform adapter: a subclass takes its config in initialize, then logs users in
 * and out and refreshes their data through callbacks. The activity-lifecycle, login and trace
 * hooks do nothing unless a subclass overrides them.
 */
package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;

import org.json.JSONObject;

/**
 * A social platform adapter of the social module, found by name
 * (com.caltanix.sdk.social.<name>.CG<Name>Helper).
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;
    /**
     * Starts false and nothing in this class sets it, so isHelperInitialized reports false until a
     * subclass does.
     */
    protected boolean helperInitialized = false;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public abstract String getPlatformName();

    public abstract void login(CGCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    public abstract void userUpdate(CGCallback callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onUserLogin(String userId) {
    }

    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }
}
