package com.caltanix.sdk.account.removal.cn;

/**
 * The game's answer when the player asks to delete the account.
 */
public enum CGSRemoveAccountProcess {
    /**
     * With notAllowed, the data also carries the reason.
     */
    continueDelete, notAllowed, hideSDKUserCenterForGameUI
}
