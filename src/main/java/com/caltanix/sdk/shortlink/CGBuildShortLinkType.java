package com.caltanix.sdk.shortlink;

/**
 * The kinds of short link the SDK builds.
 */
public enum CGBuildShortLinkType {
    /**
     * The single value, so code taking this type receives nothing else.
     */
    CGBuildShortLinkTypeWebShopCN
}
