package com.caltanix.sdk.internal;

/**
 * Which SDK module and sub-module a request comes from; it goes with the request as headers.
 */
public class NetworkExtendedParameters {
    /**
     * Either may be null; that header then carries the text "null".
     */
    public String moduleName;
    public String subModuleName;
}
