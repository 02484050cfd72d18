/*
 * Exposes WeChat login, sharing and mini program launching to the rest of the SDK through one
 * shared helper object. Most public operations are forwarded unchanged to an IPresenter built in
 * the private constructor and wrapped by AopInvocationHandler, so the helper itself keeps only the
 * initialization state, the delegate and a few fixed answers. initialize runs the presenter setup
 * once and skips it on later calls, unless that setup throws, in which case a later call tries
 * again.
 */
package com.caltanix.sdk.social.wechat;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public final class CGWechatHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGWechatHelper.class.getSimpleName();

    public static final String WECHAT_LOGIN_SDK = "fp_wechat_sdk";
        /**
         * Built from the prefix above, giving "fp_wechat_sdk_getUserdata".
         */
        public static final String GET_USER_DATA_KEY = WECHAT_LOGIN_SDK + "_getUserdata";


    private static CGWechatHelper instance = null;
    public IPresenter mPresenter;
    /**
     * Formats to "7.1.0.0.0"; it is only written to the log when initialize runs.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.0.0", 0);
    private Delegate delegate;

    /**
     * Creates the helper on the first call and returns the same object afterwards, so every caller
     * shares one presenter and one delegate.
     */
    public static CGWechatHelper getInstance()
    {
        if (instance == null) {
            instance = new CGWechatHelper();
        }
        return instance;
    }

    // always resolves to OfficialAccount; the given type is ignored
    public static CGWXMiniProgramBusinessType getBusinessType(int type){
        return CGWXMiniProgramBusinessType.OfficialAccount;
    }

    private CGWechatHelper() {
        // The presenter is wrapped before use; every forwarding method below calls through this
        // wrapped IPresenter, not through the raw CGWechatPresenter.
        mPresenter = AopInvocationHandler.newInstance(new CGWechatPresenter());
    }

    public interface OnLaunchWXMiniProgramCallback{
        void onLaunchMiniProgramResultCallback(CGWXMiniProgramBusinessType businessType, CGError err);
    }

    public interface Delegate{
        void onShareSuccess();
        void onShareError(CGError err);
        void onDDSDKWXLaunchXMiniProgramFailCallback(CGError error);

    }

    /**
     * getType exposes the numbers 0, 1 and 2 that each scene is declared with.
     */
    public enum CGWXShareType{
        WXSceneSession(0),//SceneSession
        WXSceneTimeline(1),//SceneTimeline
        WXSceneFavorite(2);//Favorite
        CGWXShareType(int num) {
            this.type = num;
        }

        private int type;
        public int getType() {
            return type;
        }
    }

    public enum CGWXMiniProgramBusinessType{
        /**
         * Only one business type exists, and it carries the number 1.
         */
        OfficialAccount(1);

        final int type;

        CGWXMiniProgramBusinessType(int num) {
            this.type = num;
        }
        public int getType() {
            return type;
        }
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception{
        // A second call returns at once, so the presenter is not initialized twice and any newer
        // config is ignored.
        if(isHelperInitialized()){return;}
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        mPresenter.initialize(helperConfig);
        // The config and the flag are set only after the presenter's initialize returns; if it
        // throws, the helper stays uninitialized and a later call tries again.
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
        // The presenter is given the same delegate object that is stored here.
        mPresenter.setDelegate(delegate);
    }

    @Override
    public String getPlatformName() {
        return "wx";
    }

    @Override
    public void login(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper login.").build());
        mPresenter.login(callback);
    }

    @Override
    public void userUpdate(CGCallback callback) {
        mPresenter.userUpdate(callback);
    }

    @Override
    public void logout() {
        mPresenter.logout();
    }

    @Override
    public void onResume() {
        mPresenter.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request and result codes; nothing is forwarded to the presenter.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper onActivityResult = " + requestCode + " " + resultCode).build());
    }

    public void onReq(BaseReq baseReq) {
        // A null request is dropped before anything is logged.
        if (baseReq == null) return;

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper onReq = " + baseReq).build());
        mPresenter.onReq(baseReq);
    }

    public void onResp(BaseResp baseResp) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper onResp = " + baseResp).build());
        // Unlike onReq, the response is logged before the null check, so a null response still
        // produces a log line and is then dropped.
        if (baseResp == null) return;
        mPresenter.onResp(baseResp);
    }

    /**
     * The handler is passed straight through to the presenter together with the intent.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler iwxapiEventHandler) {
        mPresenter.handleIntent(intent, iwxapiEventHandler);
    }

    public boolean ddOpenLaunchWechatMiniProgramEnable(){
        return mPresenter.ddOpenLaunchWechatMiniProgramEnable();
    }

    public void openSDKWXLaunchMiniProgram(String data) {
        mPresenter.openSDKWXLaunchMiniProgram(data);
    }

    public void launchMiniProgramConversation() {
        mPresenter.launchMiniProgramConversation();
    }

    public void shareText(String text, CGWXShareType shareType){
        mPresenter.shareText(text, shareType);
    }

    public void sharePicture(String picPath, CGWXShareType shareType){
        mPresenter.sharePicture(picPath, shareType);
    }

    public void shareWebpage(String url, String title, String description, String thumbPath, CGWXShareType shareType){
        mPresenter.shareWebpage(url,title,description,thumbPath, shareType);
    }

    public void shareVideo(String videoUrl, String title, String description, String thumbPath, CGWXShareType shareType){
        mPresenter.shareVideo(videoUrl, title, description, thumbPath, shareType);
    }

    public boolean isWeChatAppInstalled(){
        return mPresenter.isWeChatAppInstalled();
    }

    public void launchBusinessWXMiniProgram(final CGWXMiniProgramBusinessType businessType, final String businessExt, final OnLaunchWXMiniProgramCallback cb){
        mPresenter.launchBusinessWXMiniProgram(businessType, businessExt, cb);
    }

    public void getUserData(CGCallback callback) {
        mPresenter.getUserData(callback);
    }

    public void shareWithMiniProgram(CGShareMiniProgramParams params) {
        mPresenter.shareWithMiniProgram(params);
    }


    @Override
    public boolean isUserLoggedIn() {
        // Reports true whatever the presenter's login state is.
        return true;
    }
}
