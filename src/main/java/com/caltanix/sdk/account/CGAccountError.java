package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

/**
 * Account errors made fresh for each use.
 */
public class CGAccountError {

    /**
     * A fresh error each call; its extra repeats the message.
     */
    public static CGError MissingDeletionDetails() {
        return CGError.createUnKnowError(2410, "注销申请信息缺失，请稍后再试");
    }
}
