package com.caltanix.sdk.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's candidate server domains, in order of preference, and who to tell which one answers.
 */
public class CGDomainConnectivityInfo {

    final List<String> domains;
    final String module;
    final CGDomainConnectivityCheckCallback callback;

    public CGDomainConnectivityInfo(List<String> domains, String module, CGDomainConnectivityCheckCallback callback) {
        // The list is copied, so later changes to the caller's list do not reach the check; a null
        // list throws here.
        this.domains = new ArrayList<String>(domains);
        this.module = module;
        this.callback = callback;
    }
}
