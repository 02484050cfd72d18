/*
 * Singleton entry point for the Douyin login module under the BaseSocialHelper contract,
 * forwarding each call to a CGDouyinPresenter wrapped by AopInvocationHandler. The presenter holds
 * the login state, while this class keeps helperConfig and the initialized flag. initialize must
 * run before login, because the presenter builds its Douyin API there; the result then comes back
 * through handleIntent and onResp, or through onErrorIntent.
 */
package com.caltanix.sdk.social.douyin;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

public final class CGDouyinHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGDouyinHelper.class.getSimpleName();

    /**
     * Evaluates to "7.1.0.0.0"; it is used only in the initialize log line.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s","7.1.0.0",0);

    public IPresenter mPresenter;

    private static CGDouyinHelper instance;

    /**
     * Lazily creates the one shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static CGDouyinHelper getInstance() {
        if (instance == null) {
            instance = new CGDouyinHelper();
        }

        return instance;
    }

    /**
     * Every call made through mPresenter goes through the AOP proxy returned by
     * AopInvocationHandler.newInstance, not straight to the presenter.
     */
    private CGDouyinHelper() {
        //AOP代理
        mPresenter= AopInvocationHandler.newInstance(new CGDouyinPresenter());
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        if (isHelperInitialized()) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"wechat").logLevel(
                CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION)).build());

        // The presenter returns without error when client_key or scope is missing, so the helper
        // is still marked initialized and later initialize calls return early without retrying.
        mPresenter.initialize(helperConfig);
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    @Override
    public String getPlatformName() {
        return "tt";
    }

    @Override
    public void login(CGCallback completion) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"wechat").logLevel(
                CGLog.LogLevel.d).logs("CGDouyinHelper login.").build());
        mPresenter.login(completion);
    }

    @Override
    public void userUpdate(CGCallback completion) {
        mPresenter.userUpdate(completion);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"wechat").logLevel(
                CGLog.LogLevel.d).logs("CGDouyinHelper onActivityResult = "  + requestCode + " " + resultCode).build());
    }

    /**
     * Null requests are dropped before logging; the presenter's onReq has an empty body.
     */
    public void onReq(BaseReq req) {
        if (req == null) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"wechat").logLevel(
                CGLog.LogLevel.d).logs("CGDouyinHelper onReq = "  + req).build());
        mPresenter.onReq(req);
    }

    public void handleIntent(Intent intent, IApiEventHandler eventHandler){
        mPresenter.handleIntent(intent,eventHandler);
    }

    /**
     * Unlike onReq, this logs before the null check, so a null response is still logged but never
     * reaches the presenter.
     */
    public void onResp(BaseResp resp) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,"wechat").logLevel(
                CGLog.LogLevel.d).logs("CGDouyinHelper onResp = "  + resp).build());
        if (resp == null) {
            return;
        }

        mPresenter.onResp(resp);
    }

    public void onErrorIntent( Intent intent) {
        mPresenter.onErrorIntent(intent);
    }

    @Override
    public boolean isUserLoggedIn() {
        return true;
    }

    @Override
    public void logout()
    {
        return;
    }
}
