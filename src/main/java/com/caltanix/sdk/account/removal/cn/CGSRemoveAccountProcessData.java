package com.caltanix.sdk.account.removal.cn;

/**
 * The game's answer to a deletion request, with its reason when it does not allow it.
 */
public class CGSRemoveAccountProcessData {
    public CGSRemoveAccountProcess deleteAccountProcess;
    /**
     * Goes with notAllowed; null unless set.
     */
    public String deleteNotAllowedReason;
}
