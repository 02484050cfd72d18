/*
 * Receives the results that the Douyin SDK sends back to the app and hands them to the shared
 * CGDouyinHelper singleton. onCreate passes the launching intent to the helper with this activity
 * as the event handler, and onResp and onErrorIntent forward what arrives and then close the
 * activity.
 */
package com.caltanix.sdk.social.douyin.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.caltanix.sdk.social.douyin.CGDouyinHelper;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CGDouyinHelper.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only responses of type 2 reach the helper and close the activity; any other type is
        // ignored here and the activity stays open.
        if (baseResp.getType() == 2){
            CGDouyinHelper.getInstance().onResp(baseResp);
            finish();
        }
    }

    @Override
    public void onErrorIntent(Intent intent) {
        // 错误回调
        CGDouyinHelper.getInstance().onErrorIntent(intent);
        finish();
    }
}
