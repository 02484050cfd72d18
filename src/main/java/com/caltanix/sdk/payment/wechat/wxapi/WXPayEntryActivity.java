/*
 * WeChat starts this activity; onCreate and onNewIntent pass the intent to the helper's api, which
 * calls onReq or onResp back. A pay response's errCode goes to CGWechatHelper.wechatResponse.
 */
package com.caltanix.sdk.payment.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.payment.wechat.CGWechatHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat hands its pay result to <package>.wxapi.WXPayEntryActivity, an alias of this activity;
 * the result goes on to WeChat Pay's helper.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CGWechatHelper.getInstance().api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a later getIntent returns the newest intent rather than the one that
        // created the activity.
        setIntent(intent);
        CGWechatHelper.getInstance().api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are forwarded; other types simply close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            CGWechatHelper.getInstance().wechatResponse(resp.errCode);
        }
        // Finishes after every response, since the activity sets no layout of its own.
        finish();
    }
}
