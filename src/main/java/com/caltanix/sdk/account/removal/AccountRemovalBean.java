package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;

/**
 * The answer to a deletion step; error is null when it went through.
 */
public class AccountRemovalBean {
    /**
     * A bean left with no error set counts as success.
     */
    public CGError error;
}
