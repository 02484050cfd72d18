package com.caltanix.sdk;

import android.content.Intent;


import org.json.JSONObject;

/**
 * An SDK module: CGSdk initialises it with its config section and hands it the game activity's
 * lifecycle, its results and the user's login.
 */
public abstract class BaseModule {

    /**
     * Stays false unless a subclass sets it; CGAccount sets it only after its initialize has
     * finished.
     */
    protected boolean moduleInitialized = false;

    /**
     * CGSdk adds the module to its list before calling this, so a module that throws here still
     * gets every lifecycle call and event.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public boolean isUserLoginRequired() {
        return false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onUserLogin(String userId) {
    }

    public void onNewUser(String userId) {
    }

    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
    }

    /** Logs the user in on a social platform this module serves; other modules ignore it. */
    public void onSocialLogin(String socialType, CGCallback callback) {
    }

    public void onSocialUserUpdate(String socialType, CGCallback callback) {
    }
}
