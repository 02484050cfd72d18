package com.caltanix.sdk.account.removal;

/**
 * Where an account's deletion stands: none asked (Normal), asked and waiting out its delay
 * (Removing), or carried out (Removed).
 */
public enum CGAccountRemoveGeneralStatus {
    /**
     * The declaration order is the number statusToInt gives and getStatusFromInt reads, so keep
     * it.
     */
    Normal, Removing, Removed;

    public static int statusToInt(CGAccountRemoveGeneralStatus status) {
        return status == null ? -1 : status.ordinal();
    }

    /** The status of that number; null for a number no status has. */
    public static CGAccountRemoveGeneralStatus getStatusFromInt(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
