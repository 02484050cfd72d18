package com.caltanix.sdk.account.removal;

/**
 * A pending deletion: when it was asked for and how many days it waits.
 */
public class CGAccountRemovalDetailInfo {
    /**
     * As the reply sends it; "" when missing.
     */
    public String applicationTime;
    /**
     * Days; 0 when missing.
     */
    public int delayTime;
}
