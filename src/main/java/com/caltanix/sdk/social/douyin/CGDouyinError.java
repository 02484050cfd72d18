/*
 * Supplies the Douyin module's not-initialized error, an unknown-type CGError with code 2015.
 */
package com.caltanix.sdk.social.douyin;

import com.caltanix.sdk.CGError;

public class CGDouyinError {

    private static final int unInitFailed = 2015;

    /**
     * 模块未初始化
     */
    public static CGError unInitFailed(){
        return CGError.createUnKnowError(unInitFailed,"模块未初始化");
    }
}
