package com.caltanix.sdk.account.bean;

/**
 * How the game wants the SDK's user centre shown.
 */
public class CGSUserCenterConfig {
    /**
     * False until the game sets it.
     */
    public boolean showDeleteAccountEntry;
}
