/*
 * Drives the Douyin OAuth login: initialize reads client_key and scope from the helper config and
 * builds the DouYinOpenApi, login sends an authorization request, and the result arrives later
 * through onResp. The callback from login and the random state generated for that request are kept
 * in fields, so each response is matched only against the most recent login. If setup was skipped,
 * login reports the not-initialized error through the callback and handleIntent does nothing.
 * onErrorIntent reports an unknown error to the pending callback.
 */
package com.caltanix.sdk.social.douyin;

import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.douyin.douyinapi.DouYinEntryActivity;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class CGDouyinPresenter implements IPresenter {

    /**
     * Held from login until a response or an error intent arrives; it is null until login is first
     * called, which is why each later callback site checks it.
     */
    public CGCallback loginCallback;

    /**
     * 模块日志信息
     */
    private static final String LOG_TAG = CGDouyinPresenter.class.getSimpleName();
    private static final String MODULE_TAG = "DouYin";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.0.0", 0);

    private static final String DOUYIN_STATE = "cg_douyin_sdk";

    /**
     * Replaced on every login; a response with a different state, or any response before the first
     * login, is dropped.
     */
    private String authState = null;

    private static final String CLIENT_KEY = "client_key";

    public String clientKey = null;

    private static final String SCOPE = "scope";

    // 授权内置场景user_info
    private static final String USER_INFO = "user_info";

    /**
     * Null when the config has no scope array, which also makes initialize stop before the API is
     * created.
     */
    public JSONArray scopes = null;

    private SocialUser user;

    /**
     * douyin登录sdk api
     */
    private DouYinOpenApi douyinOpenApi;

    public CGDouyinPresenter(){}

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                CGLog.LogLevel.d).logType(CGLog.LogType.rum).
                logs(String.format("Module:%s,Version:%s",MODULE_TAG,SUB_MODULE_VERSION)).build());
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                CGLog.LogLevel.d).logs("config:"  + helperConfig.toString()).build());

        // An absent key yields an empty string, so the check below treats missing and empty client
        // keys the same way.
        clientKey = helperConfig.optString(CLIENT_KEY,"");
        scopes = helperConfig.optJSONArray(SCOPE);
        if(TextUtils.isEmpty(clientKey) || null == scopes){
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                    CGLog.LogLevel.e).logType(CGLog.LogType.rum).
                    logs(String.format("Module:%s init failure,clientKey or scope not set",MODULE_TAG)).build());
            // Returning here leaves douyinOpenApi null, which login and handleIntent check to
            // detect the unconfigured state.
            return;
        }

        // 开启调试模式（非日志输出）
        DouYinOpenApiFactory.setDebuggable(VerificationUtils.isSdkVerifyCheckStart());
        // Debug mode follows VerificationUtils.isSdkVerifyCheckStart; the client key is registered
        // with the factory first, and the API is then created against the current activity.
        DouYinOpenApiFactory.initConfig(new DouYinOpenSDKConfig.Builder()
                .context(ContextConstantUtils.getActiveContext())
                .clientKey(clientKey)
                .build());
        douyinOpenApi = DouYinOpenApiFactory.create(ContextConstantUtils.getCurrentActivity());
    }

    @Override
    public void login(CGCallback completion) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                CGLog.LogLevel.d).logs("CGDouyinHelper login.").build());

        loginCallback = completion;

        Authorization.Request request = new Authorization.Request();
        //向用户申请授权
        // 拼接scope字段
        String scope;
        // Joins the configured scopes with commas, so ["a","b"] gives "a,b"; a scope entry that
        // can't be read as a string aborts login with an unchecked exception before any request is
        // sent.
        final int scopelength = scopes == null ? 0 : scopes.length();
        final StringBuilder scopeBuilder = new StringBuilder();
        for(int i= 0;i<scopelength;++i){
            try {
                appendScope(scopeBuilder,i,scopelength);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // 非空校验，未传值时，使用内置user_info scope
        if (TextUtils.isEmpty(scopeBuilder.toString())) {
            // An empty or missing scope array, or a single empty entry, falls back to user_info.
            scope = USER_INFO;
        } else {
            scope = scopeBuilder.toString();
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                CGLog.LogLevel.d).logs("scope:" + scope).build());

        /**
         * 此处scope的填写方式采用逗号分割
         * 例如：request.scope = "scope1,scope2"
         */
        request.scope = scope;
        // 用于防止CSRF攻击，回调中校验一致性
        authState = DOUYIN_STATE + "_" + UUID.randomUUID().toString();
        // Stored before authorize so that onResp can compare against it; the UUID suffix makes
        // each login's state distinct.
        request.state = authState;
        // 授权回调的入口页面
        request.callerLocalEntry = DouYinEntryActivity.class.getCanonicalName();

        // Without an API the failure goes to the callback at once and authorization never starts.
        if(null != douyinOpenApi){
            douyinOpenApi.authorize(request);
        }else{
            loginCallback.onError(CGDouyinError.unInitFailed());
        }
    }

    /**
     * Appends the entry at index, plus a comma unless it is the last entry, so totalCount 3 yields
     * "x,y,z" with no trailing separator.
     */
    private void appendScope(final StringBuilder target, final int index, final int totalCount) throws JSONException
    {
        //组合拼接Scope
        target.append(scopes.getString(index));
        if(index < totalCount -1 ){
            target.append(",");
        }
    }

    @Override
    public void userUpdate(CGCallback completion) {

    }

    /**
     * 获取意图
     * @param intent
     * @param eventHandler
     */
    @Override
    public void handleIntent( Intent intent, IApiEventHandler eventHandler){
        if(null != douyinOpenApi){
            douyinOpenApi.handleIntent(intent,eventHandler);
        }
    }

    /**
     * 处理返回结果
     * @param baseResp
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // Only responses whose type is 2 are handled and cast to Authorization.Response; all
        // others are ignored.
        if(baseResp.getType() == 2){
            Authorization.Response response = (Authorization.Response) baseResp;
            // A null authState means no login was started; a mismatched state is logged and
            // dropped without touching the callback, which stays pending.
            if (authState == null || !authState.equals(response.state)) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                        CGLog.LogLevel.e).logType(CGLog.LogType.rum).logs("douyin callback state is different from sdk:"+response.state).build());
                return;
            }
            if(baseResp.isSuccess()) {
                // success
                // 获取授权code
                String code = response.authCode;
                // 获取用户开启的权限
                String grantedPermissions = response.grantedPermissions;
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                        CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs(
                                String.format("douyin callback authCode：%s, state:%s, permissions:%s", code, response.state, grantedPermissions))
                .build());

                // The authorization code fills both the first and last SocialUser arguments, with
                // the rest empty; the callback receives its JSON form.
                user = new SocialUser(code,"","","",
                        "",code);

                if(loginCallback != null){
                    loginCallback.onSuccess(user.toJson());
                }
            } else {
                // fail
                final int errCode = baseResp.errorCode;

                if (loginCallback != null) {
                    // Error code -2 maps to CGError.CGUserCancelled; every other code maps to
                    // CGError.LoginFailed and is also logged with the Douyin code and message.
                    if(-2 == errCode){
                        //用户取消授权
                        CGError error = CGError.CGUserCancelled;
                        error.setExtra("取消授权");
                        loginCallback.onError(error);
                    }else{
                        CGError error = CGError.LoginFailed;
                        error.setExtra("登录失败");
                        loginCallback.onError(error);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG,MODULE_TAG).logLevel(
                                CGLog.LogLevel.e)
                                .logType(CGLog.LogType.rum)
                                .errorCode(error.getErrCode())
                                .thirdSdkErrorCode(String.valueOf(errCode))
                                .logs
                                        (String.format("douyin login error：%s, douyin error code:%s, message:%s",
                                                error.toJsonString(), errCode,response.errorMsg))
                                .build());
                    }
                }
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onErrorIntent(Intent intent) {
        // Reports CGError.ErrorUnknown only if a login callback has been set.
        if (loginCallback != null) {
            loginCallback.onError(CGError.ErrorUnknown);
        }

    }
}
