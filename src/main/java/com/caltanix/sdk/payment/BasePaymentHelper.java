package com.caltanix.sdk.payment;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * A payment channel that CGPayment builds by name and starts with its config section.
 */
public abstract class BasePaymentHelper {

    /**
     * Left for subclasses; this class neither sets nor reads it.
     */
    protected boolean helperInitialized = false;

    /**
     * If this throws, CGPayment logs it and leaves the helper out of its map.
     */
    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean canMakePurchases();

    protected abstract JsonObject createBaseDataToBiPayment(String itemCode, Object args);

    /** The game came back to the front. */
    public void onResume() {
    }

    public void onUserLogin(String uid) {
    }
}
