/*
 * Drives WeChat OAuth login as a single shared instance. A call to login, getUserData or
 * userUpdate stores the caller's callback and state, and login or getUserData sends a SendAuth
 * request to the WeChat app, whose reply arrives through onResp. An OK reply carries an
 * authorization code. That code is exchanged over HTTP for an access token and openid, and then
 * for the profile, which is cached as a SocialUser and handed to the stored callback. isRunning
 * blocks overlapping authorizations, and setData must be called before any request.
 */
package com.caltanix.sdk.social.wechat;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class WechatSnsApiManager {
    private static final String LOG_TAG = "WechatSnsApiManager";
    private IWXAPI api = null;
    /**
     * Code from the latest successful auth reply, kept so userUpdate can repeat the token exchange
     * without reopening WeChat.
     */
    private String authCode = null;
    private String appId = null;
    private String appSecret = null;
    /**
     * Profile from the latest successful userinfo fetch; getUserData returns it directly whenever
     * it is non-null.
     */
    private SocialUser user = null;
    /**
     * Single callback slot that each accepted request overwrites, so a late reply from an earlier
     * request reaches the newest caller.
     */
    private CGCallback callback;
    /**
     * Set when an auth request starts and cleared by onResp, onResume, a missing app or the 90
     * second timer; while set, new requests get CGFunctionExecuting.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Holds the state sent with the request until onResp replaces it with the state echoed by the
     * reply; callbackSuccess reads it to choose the JSON shape.
     */
    private String state;

    /*
     * 单例模式，避免其他地方创建实例
     */
    private WechatSnsApiManager() {
    }

    /*
     * 单例实现
     */
    public static WechatSnsApiManager getInstance() {
        // The holder class is initialized once, on the first call here, so every caller shares one
        // object.
        return WechatSnsApiManager.SingletonHelper.INSTANCE;
    }

    /**
     * Must run first: wechatUserInfoSnsApi dereferences api, and the token URL embeds appId and
     * appSecret.
     */
    public void setData(IWXAPI api, String appId, String appSecret) {
        this.api = api;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /*
     * 发起微信授权请求
     */
    public void wechatUserInfoSnsApi(CGCallback callback, String state) {
        // A busy request is rejected without touching the stored callback or state, so the pending
        // flow keeps its own caller.
        if (isRunning.get()) {
            if (callback != null) {
                callback.onError(CGError.CGFunctionExecuting);
            }
        } else {
            //微信登录延时90秒未唤醒微信自动置为false
            CGMainThreadUtils.runOnUiThreadWithDelay(new Runnable() {
                @Override
                public void run() {
                    isRunning.set(false);
                }
            }, 90 * 1000L);
            isRunning.set(true);
            this.callback = callback;
            this.state = state;

            // Without the app installed, the flag is released at once and the caller gets
            // WechatNotInstall; nothing is sent.
            boolean isInstalled = api.isWXAppInstalled();
            if (!isInstalled) {
                isRunning.set(false);
                onCallbackError(CGWechatError.WechatNotInstall());
            } else {
                SendAuth.Req req = new SendAuth.Req();
                // The snsapi_userinfo scope lets the later sns/userinfo call return nickname, sex
                // and avatar, and state is echoed back for onResp to check.
                req.scope = "snsapi_userinfo";
                req.state = state;
                api.sendReq(req);
            }
        }
    }

    /*
     * 登录方法
     */
    public void login(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper login.").build());
        // State "fp_wechat_sdk" makes callbackSuccess answer with user.toJson().
        wechatUserInfoSnsApi(callback, "fp_wechat_sdk");
    }

    /*
     * 获取用户信息
     */
    public void getUserData(CGCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("CGWechatHelper getUserData.").build());
        // A cached user skips the whole round trip; otherwise the state
        // "fp_wechat_sdk_getUserdata" makes the eventual answer use toUserInfoJson as well.
        if (user != null) {
            if (callback != null) {
                callback.onSuccess(user.toUserInfoJson());
            }
        } else {
            wechatUserInfoSnsApi(callback, "fp_wechat_sdk_getUserdata");
        }
    }

    /*
     * 用上次的授权码更新用户信息
     */
    public void userUpdate(CGCallback callback) {
        // Shares the busy check with fresh authorizations because both write the same callback
        // slot.
        if (isRunning.get()) {
            if (callback != null) {
                callback.onError(CGError.CGFunctionExecuting);
            }
            return;
        }
        this.callback = callback;
        // With no stored code the caller gets WechatAuthorizeFailed, and the next call then
        // returns at its own empty check, so no request goes out.
        if (TextUtils.isEmpty(authCode)) {
            onCallbackError(CGWechatError.WechatAuthorizeFailed());
        }
        // state is left untouched, so the result shape follows whatever state the last
        // authorization reply left.
        requestWechatTokenWithCode();
    }

    /*
     * 获取用户成功回调
     */
    private void callbackSuccess() {
        // With no user, no callback is made.
        if (user != null) {
            JSONObject result;
            // Example: state "fp_wechat_sdk_getUserdata" yields toUserInfoJson, while
            // "fp_wechat_sdk" or null yields toJson.
            if (isWechatGetUserData(state)) {
                result = user.toUserInfoJson();
            } else {
                result = user.toJson();
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        }
    }

    /*
     * 收到微信授权码
     */
    public void onReceivedWechatAuthCode(String code) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("setWechatAuthCode code = " + code).build());
        // Stored before the exchange so that userUpdate can reuse it later.
        authCode = code;
        requestWechatTokenWithCode();
    }

    /*
     * 唤起微信刚回来
     */
    public void onResume() {
        // Returning to the host while a request is still flagged counts as a cancel; a reply
        // handled by onResp first has already cleared the flag, so no cancel follows.
        if (isRunning.get()) {
            isRunning.set(false);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("onResume WechatUserCancel").build());
            onCallbackError(CGWechatError.WechatUserCancel());
        }
    }

    /*
     * 获取微信授权token
     */
    public void requestWechatTokenWithCode() {
        // A null or empty code ends here silently, without any callback.
        if (TextUtils.isEmpty(authCode)) {
            return;
        }
        // The token endpoint answers with JSON holding access_token and openid, passed as raw text
        // to getWechatUserInfo; any request error reports WechatAuthorizeFailed.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret=" + appSecret + "&code=" + authCode + "&grant_type=authorization_code";
        // 日志中不输出 appSecret
        String logUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&code=" + authCode + "&grant_type=authorization_code";
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("requestWechatTokenWithCode url = " + logUrl).build());
        NetworkUtils.add(new CGStringRequest(Request.Method.GET, url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                getWechatUserInfo(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onCallbackError(CGWechatError.WechatAuthorizeFailed());
            }
        }));
    }

    /*
     * callback error统一处理
     */
    private void onCallbackError(CGError error) {
        // Errors are dropped, not even logged, when no callback is stored or the error is null.
        if (callback != null && error != null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "shareCallback,error:" + error.toJsonString());
            callback.onError(error);
        }
    }

    /*
     * 获取微信用户信息
     */
    public void getWechatUserInfo(String jsonToken) {
        try {
            // getString throws when access_token or openid is absent, for example on an error
            // body, and the outer catch turns that into WechatGetUserDataFailed.
            JSONObject token = new JSONObject(jsonToken);
            // Final so the response listener can capture it; it becomes the token stored in the
            // SocialUser.
            final String tokenStr = token.getString("access_token");
            String url = "https://api.weixin.qq.com/sns/userinfo?openid=" + token.getString("openid") + "&access_token=" + tokenStr;
            // 日志中不输出 access_token
            String logUrl = "https://api.weixin.qq.com/sns/userinfo?openid=" + token.getString("openid");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("getWechatUserInfo url = " + logUrl).build());
            NetworkUtils.add(new CGStringRequest(Request.Method.GET, url, null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logs("getWechatUserInfo response = " + response).build());
                        JSONObject userInfoJson = new JSONObject(response);
                        // Every field read here is required, so a reply lacking unionid, for
                        // example, throws and reports WechatGetUserDataFailed.
                        String openId = userInfoJson.getString("openid");
                        String unionId = userInfoJson.getString("unionid");
                        String nickName = userInfoJson.getString("nickname");
                        String gender = userInfoJson.getString("sex");
                        String icon = userInfoJson.getString("headimgurl").replaceAll("\\/", "/");
                        // The ID joins openid and unionid with a colon, so openid "o1" and unionid
                        // "u1" give "o1:u1".
                        user = new SocialUser(String.format("%s:%s", openId, unionId), icon, nickName, gender, "", tokenStr);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("Wechat get user info user.toJson = " + user.toJson()).build());
                        // The user is cached before calling back, so later getUserData calls
                        // answer without any network request.
                        callbackSuccess();
                    } catch (Exception e) {
                        onCallbackError(CGWechatError.WechatGetUserDataFailed());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onCallbackError(CGWechatError.WechatGetUserDataFailed());
                }
            }));
        } catch (Exception e) {
            onCallbackError(CGWechatError.WechatGetUserDataFailed());
            e.printStackTrace();
        }
    }

    /**
     * These compare against the state strings that login and getUserData send.
     */
    public boolean isWechatLogin(String state) {
        return "fp_wechat_sdk".equals(state);
    }

    public boolean isWechatGetUserData(String state) {
        return "fp_wechat_sdk_getUserdata".equals(state);
    }

    public void onResp(BaseResp baseResp) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("wechat onResp = errCode:" + baseResp.errCode + " errStr:" + baseResp.errStr + " getType:" + baseResp.getType()).build());
        // Cleared before any branch, so a reply of any kind frees the manager for the next
        // request.
        isRunning.set(false);

        CGError error = null;
        // Assumes every reply passed in is an auth reply, since the fields read below exist only
        // on SendAuth.Resp.
        SendAuth.Resp authResp = (SendAuth.Resp) baseResp;

        // Overwrites the request-time state with the echoed one, which then decides the success
        // JSON shape.
        state = authResp.state;
        switch(baseResp.errCode){
            case BaseResp.ErrCode.ERR_OK: {
                // Only the two states this class sends are accepted; an unknown state, or an OK
                // reply without a code, reports WechatAuthorizeFailed.
                if ("fp_wechat_sdk_getUserdata".equals(state) || "fp_wechat_sdk".equals(state)) {
                    if (!TextUtils.isEmpty(authResp.code)) {
                        onReceivedWechatAuthCode(authResp.code);
                    } else {
                        error = CGWechatError.WechatAuthorizeFailed();
                        onCallbackError(error);
                    }
                } else {
                    error = CGWechatError.WechatAuthorizeFailed();
                    onCallbackError(error);
                }
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL:{
                error = CGWechatError.WechatUserCancel();
                onCallbackError(error);
                break;
            }
            // Denied and unsupported replies both become WechatClientIssue, with the raw errCode
            // as the extra text.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_UNSUPPORT: {
                error = CGWechatError.WechatClientIssue();
                error.setExtra(String.valueOf(baseResp.errCode));
                onCallbackError(error);
                break;
            }
            // Any other code becomes WechatAuthorizeFailed, also carrying the raw errCode as
            // extra.
            default:
                error = CGWechatError.WechatAuthorizeFailed();
                error.setExtra(String.valueOf(baseResp.errCode));
                onCallbackError(error);
                break;
        }

        // error stays null only when a code was received, and the HTTP steps report their own
        // outcome.
        if (error != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                    .subModule(CGNormalReportLog.WECHAT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .errorCode(error.getErrCode())
                    .logLevel(CGLog.LogLevel.e)
                    .thirdSdkErrorCode(String.valueOf(baseResp.errCode))
                    .logs("Wechat Authorize Error:" + error.toJsonString())
                    .build());
        }

    }

    /*
     * 单例实现
     */
    private static class SingletonHelper {
        private static final WechatSnsApiManager INSTANCE = new WechatSnsApiManager();
    }
}
