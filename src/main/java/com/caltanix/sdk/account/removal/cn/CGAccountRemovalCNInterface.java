package com.caltanix.sdk.account.removal.cn;

/**
 * The China user centre's side of account deletion.
 */
public interface CGAccountRemovalCNInterface {
    /**
     * Called with the game's answer after the game took the delete tap.
     */
    void continueDeleteAccountProcess(CGSRemoveAccountProcessData data);

    void reloadDDUserCenter();
}
