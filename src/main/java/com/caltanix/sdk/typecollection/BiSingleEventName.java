package com.caltanix.sdk.typecollection;

import com.caltanix.sdk.bi.CGBi;

/**
 * Events that are sent to the BI collector one at a time; each is tagged and signed with the BI
 * app's tag and key.
 */
public enum BiSingleEventName {
    open,
    sdk_collection,
    self_attribution_event;

    /**
     * Every event uses the same app tag and key, read from CGBi on each call.
     */
    public String getTag() {
        return CGBi.getAppTag();
    }

    public String getKey() {
        return CGBi.getAppKey();
    }
}
