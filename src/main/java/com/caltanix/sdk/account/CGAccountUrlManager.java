package com.caltanix.sdk.account;

import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Where passport calls go: the methods the config hands to the mobile passport balancer go to its
 * domain, every other method to the China passport endpoint.
 */
public class CGAccountUrlManager {

    private static String balancerDomain;
    private static List<String> balancerMethods = new ArrayList<String>();

    public static void setMobilePassportServiceBalancerDomain(String domain) {
        balancerDomain = domain;
    }

    public static void setMobilePassportServiceBalancerMethodList(List<String> methods) {
        // The list is kept as given and must not be null, since every lookup with a domain set
        // calls contains on it.
        balancerMethods = methods;
    }

    public static String getAccountPassportClientUrl(String method) {
        // Only a non-empty domain together with a listed method goes to the balancer. Everything
        // else goes to the China endpoint, including calls made before any config is set.
        if (balancerDomain != null && !balancerDomain.isEmpty() && balancerMethods.contains(method)) {
            return balancerDomain;
        }
        return RuntimeConstantsUtils.getChinaPassportClientEndpoint();
    }
}
