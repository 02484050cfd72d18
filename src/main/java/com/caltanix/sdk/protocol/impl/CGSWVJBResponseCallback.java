package com.caltanix.sdk.protocol.impl;

/**
 * The callback through which a web-bridge file or image request hands its result back to the
 * page.
 */
public interface CGSWVJBResponseCallback {
}
