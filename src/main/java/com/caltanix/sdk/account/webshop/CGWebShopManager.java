/*
 * Singleton that keeps the web shop's payload config and short-link type, which are handed over
 * together. Each setPayloadConfig call replaces both.
 */
package com.caltanix.sdk.account.webshop;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;

import org.json.JSONObject;

/**
 * The web shop's link settings, taken from the account config.
 */
public class CGWebShopManager {

    private static final CGWebShopManager instance = new CGWebShopManager();

    private JSONObject payloadConfig;
    private CGBuildShortLinkType linkType;

    public static CGWebShopManager getInstance() {
        return instance;
    }

    public void setPayloadConfig(JSONObject config, CGBuildShortLinkType type) {
        payloadConfig = config;
        linkType = type;
    }
}
