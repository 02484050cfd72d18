package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;

import java.util.HashMap;
import java.util.List;

/**
 * A media channel's payment SDK, loaded as a plug-in: it knows the channel's products, pays an
 * order and finishes orders left incomplete.
 */
public abstract class CGAbstractMediaChPay {

    public abstract boolean hasInitialized();

    /** Answers {"productids_detail": [...]} for the ids. */
    public abstract void queryProductIdDetail(List<String> productIds, CGCallback callback);

    public abstract void payMedia(CGMediaChPayOrderParams params);

    public abstract void queryIncompleteOrders(CGCallback callback);

    /**
     * The channel's name and numeric id; payExtr returns its extra key/value pairs.
     */
    public abstract String mediaName();

    public abstract int mediaId();

    public abstract HashMap<String, String> payExtr();
}
