package com.caltanix.sdk.rum;

/**
 * The SDK areas whose actions the RUM log tells apart.
 */
public enum RumChannel {
    /**
     * Printed by its name in rum log lines, as "Payment <event>".
     */
    Payment
}
