// Stand-in for the Douyin open SDK's response base (the Douyin app and its SDK are not rebuilt
// here). errorCode 0 is success, -2 is the user's cancel.
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseResp {
    public int errorCode;
    public String errorMsg;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
