package com.caltanix.sdk.domain;

import com.caltanix.sdk.CGError;

/**
 * Called on the main thread, with FailToConnectInternet when no domain answers.
 */
public interface CGDomainConnectivityCheckCallback {
    /** error is null on success, and successDomain is then the first reachable domain. */
    void domainConnectivityCheckCallback(CGError error, String successDomain, String module);
}
