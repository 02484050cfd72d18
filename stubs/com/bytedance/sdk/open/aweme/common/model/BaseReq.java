// Stand-in for the Douyin open SDK's request base (the Douyin app and its SDK are not rebuilt here).
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    public abstract int getType();
}
