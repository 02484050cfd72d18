/*
 * Validates a stored CN account session when the account module opens, and turns the server's
 * login or bind replies into fields of the shared CGSessionCN singleton. open() uses flags in
 * CGSessionCN and CGAccountCN to decide whether to send a check_session request, then sets the
 * state to Opened or Active and reports through CGAccountCN. The authenticate entry points send
 * the caller's parameters through RequestHelper, or through CGMobileLoginCN for mobile. On success
 * they clear and refill the shared session, save it, copy its session key into
 * ContextConstantUtils, and only then fire the success callback. A login counts as a bind when the
 * session was already Active before the request started.
 */
package com.caltanix.sdk.account.cn;

import static com.caltanix.sdk.ContextConstantUtils.getActiveContext;
import static com.caltanix.sdk.ContextConstantUtils.getCurrentActivity;
import static com.caltanix.sdk.ContextConstantUtils.getCurrentUser;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.account.cn.media.CGCnMediaAccountManager;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLog.LogLevel;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton with no state of its own: all session data lives in CGSessionCN, so every method
 * here reads and writes that shared object and reports outcomes through CGAccountCN or a callback
 * passed in.
 */
public class CGSessionCNContainer {
    private static final String LOG_TAG = "CGSessionCNContainer";
    /**
     * Used both as the local storage key and as the field name inside the stored JSON record,
     * which pairs the fpid with its creation time in milliseconds.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";
    /**
     * Read only by the media login path, which expects the integer 1 for a new user.
     */
    private static final String KEY_IS_NEW_USER = "is_new";


    /**
     * Built when the class loads, so getInstance needs no locking and always returns the same
     * object.
     */
    private static final CGSessionCNContainer instance = new CGSessionCNContainer();

    private CGSessionCNContainer() {}

    public static CGSessionCNContainer getInstance() {
        return instance;
    }

    // region { --------------- session ---------------

    public void open() {
        // Settles the stored session when the account module opens. Three exits skip the server.
        // Session checking turned off in CGSessionCN gives Opened with onOpenSession(false).
        // Checking turned off in CGAccountCN gives Active. A non-empty check list that lacks the
        // current fpid also gives Active. Otherwise a check_session request decides, and every
        // failing branch of it ends in logout.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .logs("account open")
                .build());
        // When CGSessionCN reports session checking as disabled, the state becomes Opened and
        // onOpenSession gets false, so listeners learn there is no session to resume.
        boolean checkSessionEnable = CGSessionCN.getInstance().checkSessionEnable();
        if (!checkSessionEnable) {
            CGSessionCN.getInstance().setState(CGSessionBase.State.Opened);
            CGAccountCN.getInstance().onOpenSession(false);
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .logs("account check session")
                .build());
        boolean isEnableCheckSession = CGAccountCN.getInstance().isEnableCheckSession();
        if (isEnableCheckSession) {
            boolean checkSession = false;
            // 检查是否需要检查 session
            ArrayList<String> checkSessionUserList = CGAccountCN.getInstance().getCheckSessionUserList();
            // A null or empty list means every user is checked, while a non-empty list limits the
            // server check to the fpids it names. Example: with list [a, b] and current fpid c
            // there is no match, so the session goes Active without a request.
            if (checkSessionUserList != null && !checkSessionUserList.isEmpty()) {
                for (String fpid : checkSessionUserList) {
                    if (fpid.equals(CGSessionCN.getInstance().getFpid())) {
                        checkSession = true;
                        break;
                    }
                }
                if (!checkSession) {
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                    CGAccountCN.getInstance().onOpenSession(true);
                    return;
                }
            }

            // The stored session key is sent so the server can say which fpid it belongs to and
            // how long it stays valid.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("method", "check_session");
            parameters.put("session_key", CGSessionCN.getInstance().getSessionKey());
            RequestHelper.request(parameters, true, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .module(CGNormalReportLog.ACCOUNT_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logType(CGLog.LogType.rum)
                                .logs("account check session request" + object.toString())
                                .build());
                        // A reply without fpid means the server does not recognise the session, so
                        // local data is cleared before logout.
                        if (!object.has("fpid")) {
                            CGSessionCN.getInstance().clear();
                            CGAccountCN.getInstance().logout();
                            return;
                        }

                        // expire_in is relative seconds, and adding it to the current Unix time in
                        // seconds gives the absolute expiry. Example: now 1000 and expire_in 7200
                        // store 8200. An fpid that differs from the stored one is handled like an
                        // unknown session: clear, then logout.
                        if (CGSessionCN.getInstance().getFpid().equals(object.getString("fpid"))) {
                            CGSessionCN.getInstance().setExpireOn(System.currentTimeMillis() / 1000L + object.getLong("expire_in"));
                        } else {
                            CGSessionCN.getInstance().clear();
                            CGAccountCN.getInstance().logout();
                            return;
                        }

                        // 第三方登录检查是否过期
                        if (CGSessionCN.getInstance().getAccountType().getGroup().equals(CGAccountType.Group.Social)) {
                            Bundle params = new Bundle();
                            params.putString("social_type", CGSessionCN.getInstance().getAccountType().getSocialType());
                            // For social accounts the server check is not enough. The third-party
                            // SDK, reached by name through CGDataControl.callApi, must also report
                            // the user as logged in. Otherwise the state drops to Opened and
                            // logout runs.
                            boolean isLoggedIn = (boolean) CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, params);
                            if (isLoggedIn) {
                                CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                                CGAccountCN.getInstance().onOpenSession(true);
                                return;
                            } else {
                                CGSessionCN.getInstance().setState(CGSessionBase.State.Opened);
                                Log.e(LOG_TAG, "Social session expired");
                                CGAccountCN.getInstance().logout();
                                return;
                            }
                        } else {
                            // Non-social accounts become Active as soon as the server confirms the
                            // fpid.
                            CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                            CGAccountCN.getInstance().onOpenSession(true);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached only when a JSONException left the try, for example a missing or
                    // non-numeric expire_in, because every branch that succeeds returns first.
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Opened);
                    CGSessionCN.getInstance().clear();
                    CGAccountCN.getInstance().logout();
                }

                @Override
                public void onError(CGError e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("account check session request error" + e.toJsonString())
                            .build());
                    // A failed request ends in logout with the state set to Opened. Unlike the
                    // parse-failure path above, clear() is not called first.
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Opened);
                    CGAccountCN.getInstance().logout();
                }
            });
        } else {
            // With checking disabled in CGAccountCN, the stored session is accepted as it is and
            // becomes Active.
            CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
            CGAccountCN.getInstance().onOpenSession(true);
        }
    }

    /**
     * Mobile login or bind through CGMobileLoginCN. authenticate captures oldFpid and
     * oldStateIsActive before the call. When the session was already Active, the result is handled
     * as binding a phone to that account, and callbacks go to the bind handlers instead of the
     * login ones.
     */
    public void authenticateMobile(final CGAccountType accountType, final Map<String, String> parameters, final String oldFpid, final boolean oldStateIsActive) {
        boolean isLogin;
        String phone = parameters.get("phone");
        String code = parameters.get("code");
        // isLogin defaults to true when the key is absent. When the key is present, only the exact
        // string "1" keeps it true, so "0", "" or null all mean bind. A login sends an empty
        // string where a bind sends the current fpid.
        if (parameters.containsKey("isLogin")) {
            isLogin = Objects.equals(parameters.get("isLogin"), "1");
        } else {
            isLogin = true;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.e)
                .logType(CGLog.LogType.rum)
                .logs("authenticateMobile:" + parameters)
                .build());
        CGMobileLoginCN.loginApi(getCurrentActivity(), phone, code, isLogin ? "" : CGSessionCN.getInstance().getFpid(), new CGMobileLoginCN.DDPhoneLoginCallback() {

            @Override
            public void onSuccess(UserSession session) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .module(CGNormalReportLog.ACCOUNT_MODULE)
                            .logLevel(CGLog.LogLevel.e)
                            .logType(CGLog.LogType.rum)
                            .logs("CGMobileLoginCN.loginApi")
                            .build());
                    // In a bind, a reply naming a different fpid means the phone already belongs
                    // to another account. The error is reported and the current session is left
                    // untouched.
                    if (oldStateIsActive && !oldFpid.equals(session.getFpid())) {
                        CGError error = CGError.AccountBoundToOther;
                        error.setExtra(CGAccountCNError.CGAccountCNErrorMessage.AccountBoundToOther);
                        CGAccountCN.getInstance().onBindAccountError(error);
                        return;
                    }
                    CGSessionCN.getInstance().clearNotContainSessionKey();
                    CGSessionCN.getInstance().setAccountType(accountType);
                    CGSessionCN.getInstance().setFpid(session.getFpid());
                    // The session key is replaced only when the reply carries a non-empty one;
                    // otherwise the existing key stays.
                    if(!TextUtils.isEmpty(session.getSessionKey())) {
                        CGSessionCN.getInstance().setSessionKey(session.getSessionKey());
                    }
                    // The session's expiry is already absolute: persistUserSession adds the reply's
                    // session_expire_in to the current time.
                    CGSessionCN.getInstance().setExpireOn(session.getExpireIn());
                    CGSessionCN.getInstance().setMobile(session.getMobile());
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                    CGSessionCN.getInstance().setIdCardVerify(session.isIdCard());
                    // The reply gives the fpid creation time in seconds, and it is scaled to
                    // milliseconds, so 5 becomes 5000. A value of 0 or less skips the user update
                    // and the stored created_ts record below.
                    long createTs = session.getFpidCreateTs() * 1000L;
                    CGSessionCN.getInstance().setCreateTs(createTs);
                    CGSessionCN.getInstance().setNew(session.isNewUser());
                    CGSessionCN.getInstance().save();
                    // Stores under created_ts a JSON object such as {"fpid": ..., "created_ts":
                    // 5000}, so later reads can tell which fpid the time belongs to.
                    if (session.getFpidCreateTs() > 0){
                        getCurrentUser().update(accountType.getSocialPlatform(), CGSessionCN.getInstance().getSnsId(), CGSessionCN.getInstance().getEmail(), String.valueOf(createTs));
                        JSONObject object = new JSONObject();
                        object.put("fpid", CGSessionCN.getInstance().getFpid());
                        object.put(KEY_UID_CREATE_TS, createTs);
                        Log.e(LOG_TAG, "created_ts:" + object.toString());
                        LocalStorageUtils.save(getActiveContext(), KEY_UID_CREATE_TS, object.toString());
                    }

                    // New-user logging runs after save(), so the fpid it reports is already in the
                    // saved session.
                    if (session.isNewUser()) {
                        CGDataControl.logNewUser(CGSessionCN.getInstance().getFpid());
                    }
                    // The branch uses the state captured before the request, not the current
                    // state, which was set to Active a few steps above.
                    if (!oldStateIsActive) {
                        CGAccountCN.getInstance().onLoginSuccess(CGSessionCN.getInstance());
                    } else {
                        CGAccountCN.getInstance().onBindAccountSuccess(CGSessionCN.getInstance());
                    }
                } catch (JSONException e) {
                    // Only the put calls on the created_ts record can throw here. The error goes
                    // to the login or bind handler chosen by oldStateIsActive.
                    e.printStackTrace();
                    CGError error = CGError.FailedToParseAccountResponse;
                    if (!oldStateIsActive) {
                        CGAccountCN.getInstance().onLoginError(error);
                    } else {
                        CGAccountCN.getInstance().onBindAccountError(error);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // On a server or network failure, the code and message become a generic CGError.
                // The login_fail BI event uses mode "1" for mobile, and is_new_user comes from the
                // current session as "true" or "false", not from the failed reply.
                CGError error = CGError.createUnKnowError(code, msg);
                if (!oldStateIsActive) {
                    CGAccountCN.getInstance().onLoginError(error);
                } else {
                    CGAccountCN.getInstance().onBindAccountError(error);
                }

                JSONObject object = new JSONObject();
                try {
                    object.put("mode", "1");
                    object.put("is_new_user", String.valueOf(CGSessionCN.getInstance().isNew()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WindowManagerCN.getInstance().reportBI("login_fail", object);
            }

            @Override
            public void onCancel() {
                // A cancel only reports the error; unlike onFail it sends no login_fail event.
                CGError error = CGError.LoginCancel;
                error.setExtra(CGAccountCNError.CGAccountCNErrorMessage.LoginCancel);
                if (!oldStateIsActive) {
                    CGAccountCN.getInstance().onLoginError(error);
                } else {
                    CGAccountCN.getInstance().onBindAccountError(error);
                }
            }
        }, false);
    }

    /**
     * Login or bind for every non-mobile type through RequestHelper; mobile goes to
     * authenticateMobile. It needs an Opened session and otherwise returns after a log, so the
     * caller gets no callback. A session that was already Active before the call makes this a
     * bind: the reply must keep the same fpid, and results go to the bind handlers.
     */
    public void authenticate(final CGAccountType accountType, final Map<String, String> parameters) {
        if (!CGSessionCN.getInstance().isOpened()) {
            Log.e(LOG_TAG, "In authenticate(): session not opened.");
            return;
        }
        try {
            // Attribution data is fetched by reflection and added as bi_data to the caller's map,
            // so the map passed in is changed. install_channelid falls back to "" when unset. Any
            // failure here is only printed, and the request goes ahead without bi_data.
            JsonObject obj = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getSelfAttributionBaseData", null);
            if (obj != null) {
                Object channelId = ContextConstantUtils.getNormalKV("install_channelid");
                obj.addProperty("install_channelid", channelId != null? String.valueOf(channelId) : "");
                parameters.put("bi_data", obj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 是否绑定操作
        final boolean oldStateIsActive = CGSessionCN.getInstance().isActive();
        final String oldFpid = CGSessionCN.getInstance().getFpid();
        if (accountType == CGAccountType.Mobile) {
            authenticateMobile(accountType, parameters, oldFpid, oldStateIsActive);
            return;
        }
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(LogLevel.d)
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(new JSONObject(parameters).toString())
                            .currentState("success")
                            .logs("[caltanix]cn login:" + CGMobileLoginCN.loggedResponse(response))
                            .build());
                    // 是否绑定操作
                    if (oldStateIsActive) {
                        // Bind conflict: the reply names another fpid, and for social types the
                        // third-party login is dropped through Social.logout. A reply with no fpid
                        // skips this check, then fails at getString("fpid") further down, and
                        // reaches the bind handler as FailedToParseAccountResponse.
                        if (response.has("fpid") && !oldFpid.equals(response.getString("fpid"))) {
                            if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                                // 清除第三方缓存
                                Bundle params = new Bundle();
                                params.putString("social_type", accountType.getSocialType());
                                CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, params);
                            }
                            // reason carries platform_id from the request and the conflicting fpid
                            // as bound_id, and is attached as the error's extra JSON text.
                            // Example: {"platform_id":"p1","bound_id":"f2"}.
                            JSONObject reason = new JSONObject();
                            if (parameters.containsKey("platform_id")) {
                                reason.put("platform_id", parameters.get("platform_id"));
                            }
                            if(!TextUtils.isEmpty(response.getString("fpid"))){
                                reason.put("bound_id",response.getString("fpid"));
                            }

                            CGError error = null;
                            // Each listed social type gets its own bound-to-other error and
                            // message, and any other type falls back to AccountBoundToOther.
                            switch (accountType) {
                                case WeChat:
                                    error = CGAccountCNError.WechatAccountBoundToOther();
                                    error.setMessage(CGAccountCNError.CGAccountCNErrorMessage.WechatAccountBoundToOther);
                                    break;
                                case QQ:
                                    error = CGAccountCNError.QQAccountBoundToOther();
                                    error.setMessage(CGAccountCNError.CGAccountCNErrorMessage.QQAccountBoundToOther);
                                    break;
                                case TapTap:
                                    error = CGAccountCNError.TapTapAccountBoundToOther();
                                    error.setMessage(CGAccountCNError.CGAccountCNErrorMessage.TapTapAccountBoundToOther);
                                    break;
                                case DouYin:
                                    // A new error, so the Douyin text does not stay on the shared
                                    // AccountBoundToOther for later conflicts.
                                    error = CGError.createUnKnowError(CGError.AccountBoundToOther.getErrCode(), CGAccountCNError.CGAccountCNErrorMessage.douyinAccountBoundToOther);
                                    break;
                                case Alipay:
                                    error = CGError.FailedToAliPayLoginBindOther;
                                    error.setMessage(CGAccountCNError.CGAccountCNErrorMessage.alipayAccountBoundToOther);
                                    break;
                                default:
                                    error = CGError.AccountBoundToOther;
                                    error.setMessage(CGAccountCNError.CGAccountCNErrorMessage.AccountBoundToOther);
                                    break;
                            }

                            error.setExtra(reason.toString());
                            CGAccountCN.getInstance().onBindAccountError(error);
                            return;
                        }
                    }
                    // Android's optString returns a JSON null as the text "null", so that text is
                    // treated as empty and no BI session id is created. createSessionId is private
                    // in CGSDKBiSession and is reached by reflection, and any failure is printed
                    // and ignored.
                    String sessionId = response.optString("bi_session_id");
                    if ("null".equals(sessionId)) {
                        sessionId = "";
                    }
                    if (!TextUtils.isEmpty(sessionId)) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    // clear() runs first so the refill below does not mix with the previous
                    // account; every field the new account needs is set after it.
                    CGSessionCN.getInstance().clear();
                    CGSessionCN.getInstance().setAccountType(accountType);
                    String key = null;
                    // key names the login kind for the user record. Social accounts use
                    // social_type and email accounts use "email". Express uses "email" only when
                    // the reply has a non-null email, which also switches the account type to
                    // Email. Any other group leaves key null.
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        CGSessionCN.getInstance().setSnsPlatform(accountType.name());
                        // The sns id is platform_id, with ":" and union_id appended for WeChat
                        // only. Example: platform_id p1 and union_id u1 give "p1:u1".
                        StringBuilder snsId = new StringBuilder(parameters.get("platform_id"));
                        if (accountType.equals(CGAccountType.WeChat)) {
                            snsId.append(":");
                            snsId.append(parameters.get("union_id"));
                        }
                        CGSessionCN.getInstance().setSnsId(snsId.toString());
                        CGSessionCN.getInstance().setSnsName(parameters.get("nick_name"));
                        CGSessionCN.getInstance().setSnsAccessToken(parameters.get("access_token"));
                        CGSessionCN.getInstance().setEmail(parameters.get("platform_email"));
                        CGSessionCN.getInstance().setPic(parameters.get("pic"));
                        key = parameters.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        CGSessionCN.getInstance().setEmail(parameters.get("email"));
                        key = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                        if (response.has("email") && !response.isNull("email")) {
                            CGSessionCN.getInstance().setAccountType(CGAccountType.Email);
                            CGSessionCN.getInstance().setEmail(response.getString("email"));
                            key = "email";
                        }
                    }
                    CGSessionCN.getInstance().setFpid(response.getString("fpid"));
                    CGSessionCN.getInstance().setSessionKey(response.getString("session_key"));
                    // session_expire_in is relative seconds. The absolute expiry is current Unix
                    // seconds plus that value, e.g. 1000 + 7200 = 8200, and the relative value is
                    // kept as well. created_ts is stored raw here, both on the session and under
                    // user_create_ts.
                    CGSessionCN.getInstance().setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                    CGSessionCN.getInstance().setExpirein(response.getLong("session_expire_in"));
                    CGSessionCN.getInstance().setCreateTs(response.getLong("created_ts"));
                    LocalStorageUtils.save(getActiveContext(), "user_create_ts", response.getLong("created_ts"));

                    // Any linked platform id containing "mobile" supplies the phone number. The
                    // "mobile:" prefix is removed, and the number is masked unless it already
                    // contains "****". Example: "mobile:12345678901" gives "123****8901". With
                    // several such entries the last one wins, and a missing array gives zero
                    // iterations.
                    JSONArray jsonArray = response.optJSONArray("platform_ids");
                    int length = jsonArray != null ? jsonArray.length() : 0;
                    for (int i = 0; i < length; i++) {
                        String platformId = jsonArray.getString(i);
                        if (platformId.contains(CGAccountType.Mobile.name().toLowerCase())) {
                            String mobile = platformId.replace("mobile:", "");
                            if (!mobile.contains("****")) {
                                mobile = hideMobile(mobile);

                            }
                            CGSessionCN.getInstance().setMobile(mobile);
                        }
                    }
                    // Each social_detail item is an object whose first key names a platform. Only
                    // the item whose key maps through CGAccountType.fromString to the login type
                    // can override the sns name, and only with a nick_name that is neither empty
                    // nor the text "null". Keys that do not map give null and are skipped.
                    JSONArray array = response.optJSONArray("social_detail");
                    if (array != null) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE)
                                .logLevel(LogLevel.d)
                                .logs(String.format("%s:%s", "social_detail", array.toString()))
                                .build());
                        int count = array.length();
                        for (int i = 0; i < count; i++) {
                            final JSONObject item = array.getJSONObject(i);
                            final String keyName = item.keys().next();
                            final CGAccountType type = CGAccountType.fromString(keyName);
                            if (type != null && accountType.equals(type)) {
                                final String snsName = item.getJSONObject(keyName).optString("nick_name");
                                if (!TextUtils.isEmpty(snsName) && !snsName.equals("null")) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE)
                                            .logLevel(LogLevel.d)
                                            .logs(String.format("snsname:%s", snsName))
                                            .build());
                                    CGSessionCN.getInstance().setSnsName(snsName);
                                }
                            }
                        }
                    }
                    // Any non-zero verify_idcard_status counts as verified; a missing field reads
                    // as 0, which means unverified.
                    final int verifyStatus = response.optInt("verify_idcard_status", 0);
                    CGSessionCN.getInstance().setIdCardVerify(verifyStatus != 0);
                    CGSessionCN.getInstance().save();
                    // When created_ts is present and not "0", the user record is updated and
                    // user_create_ts is overwritten in milliseconds: created_ts 5 replaces the raw
                    // 5 saved above with 5000. The created_ts key also gets the JSON record
                    // pairing the time with the fpid.
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        getCurrentUser().update(key, CGSessionCN.getInstance().getSnsId(), CGSessionCN.getInstance().getEmail(), response.getString("created_ts"));
                        JSONObject object = new JSONObject();
                        object.put("fpid", CGSessionCN.getInstance().getFpid());
                        long created_ts = Long.parseLong(response.getString("created_ts"), 10) * 1000L;
                        LocalStorageUtils.save(getActiveContext(), "user_create_ts", created_ts);
                        object.put(KEY_UID_CREATE_TS, created_ts);
                        Log.e(LOG_TAG, "created_ts:" + object.toString());
                        LocalStorageUtils.save(getActiveContext(), KEY_UID_CREATE_TS, object.toString());
                    }

                    // is_new is read here as a JSON boolean. New users are logged through
                    // CGDataControl, and also through CGCnMediaAccountManager when
                    // ContextConstantUtils.IS_MEDIA_CN is set. Otherwise the flag is set to false
                    // and only a log entry is written.
                    if (response.has("is_new") && response.getBoolean("is_new") == true) {
                        CGSessionCN.getInstance().setNew(response.getBoolean("is_new"));
                        CGDataControl.logNewUser(response.getString("fpid"));
                        if (ContextConstantUtils.IS_MEDIA_CN) {
                            CGCnMediaAccountManager.newUser(response.getString("fpid"));
                        }
                    } else {
                        CGSessionCN.getInstance().setNew(false);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(accountType.getSocialType())
                                .currentState("success")
                                .logs("cn not new_user fpid" + response.get("fpid"))
                                .build());
                    }


                    // The global session key is set before the callbacks run, so listeners already
                    // see it. An empty key leaves the global value as it was.
                    setUserLoginInfo(CGSessionCN.getInstance());
                    if (!oldStateIsActive) {
                        CGAccountCN.getInstance().onLoginSuccess(CGSessionCN.getInstance());
                    } else {
                        CGAccountCN.getInstance().onBindAccountSuccess(CGSessionCN.getInstance());
                    }


                } catch (JSONException e) {
                    // A missing or mistyped field such as fpid, session_key, session_expire_in or
                    // created_ts ends up here, after the session may have been partly refilled.
                    // The caller gets FailedToParseAccountResponse through the login or bind
                    // handler.
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .logs("cn onLoginError error ： " + e.getMessage())
                            .build());
                    CGError e1 = CGError.FailedToParseAccountResponse;
                    if (!oldStateIsActive) {
                        CGAccountCN.getInstance().onLoginError(e1);
                    } else {
                        CGAccountCN.getInstance().onBindAccountError(e1);
                    }
                }
            }

            @Override
            public void onError(CGError e) {

                // A login failure is reported, and for Express and social types a login_fail BI
                // event is also sent, with a mode per type: Express "2", WeChat "3", QQ "4",
                // TapTap "7", DouYin "8", Alipay "9". Other social types send only error_code, and
                // email logins send no event. Bind failures go straight to the bind handler
                // without this logging.
                if (!oldStateIsActive) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(accountType.getSocialType())
                            .logs("cn login error:" + e.toJsonString())
                            .build());
                    CGAccountCN.getInstance().onLoginError(e);
                    if (accountType.getGroup().equals(CGAccountType.Group.Express)
                            || accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        try {
                            JSONObject object = new JSONObject();
                            if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                                object.put("mode", "2");
                            } else if (accountType == CGAccountType.WeChat) {
                                object.put("mode", "3");
                            } else if (accountType == CGAccountType.QQ) {
                                object.put("mode", "4");
                            } else if (accountType == CGAccountType.TapTap) {
                                object.put("mode", "7");
                                // TapTap is the only type whose failure also logs out the local
                                // session.
                                CGSessionCN.getInstance().logout();
                            } else if (accountType == CGAccountType.DouYin) {
                                object.put("mode", "8");
                            } else if (accountType == CGAccountType.Alipay) {
                                object.put("mode", "9");
                            }
                            object.put("error_code", String.valueOf(e.getErrCode()));
                            WindowManagerCN.getInstance().reportBI("login_fail", object);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    CGAccountCN.getInstance().onBindAccountError(e);
                }
            }
        });
    }

    /**
     * Copies the session key into ContextConstantUtils for the rest of the SDK. A null session or
     * an empty key changes nothing, so an earlier key stays.
     */
    public void setUserLoginInfo(CGSessionCN sessionCN) {
        if (sessionCN == null) {
            return;
        }
        if (!TextUtils.isEmpty(sessionCN.getSessionKey())) {
            ContextConstantUtils.setSessionKey(sessionCN.getSessionKey());
        }
    }

    /**
     * Bind attempt that reports to a tryBind callback instead of CGAccountCN. Unlike the public
     * authenticate, it needs no Opened session, sends no bi_data, does no fpid-conflict check,
     * creates no BI session and saves no user_create_ts. On success it always replaces the current
     * account with the one in the reply.
     */
    protected void authenticate(boolean flag, final CGAccountType accountType, final Map<String, String> parameters, final CGAccountCN.tryBind bindCallback) {
        RequestHelper.request(parameters, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(LogLevel.d)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .currentState("success")
                            .logs("[caltanix] cn login:" + CGMobileLoginCN.loggedResponse(response))
                            .build());
                    // The current user is reset and the logout is logged before the session is
                    // cleared and refilled, so both run while the previous account is still the
                    // current one.
                    if (getCurrentUser() != null) {
                        getCurrentUser().reset();
                    }
                    CGDataControl.logUserLogout();
                    CGSessionCN.getInstance().clear();
                    CGSessionCN.getInstance().setAccountType(accountType);
                    String key = null;
                    if (accountType.getGroup().equals(CGAccountType.Group.Social)) {
                        CGSessionCN.getInstance().setSnsPlatform(accountType.name());
                        // Same sns id rule as authenticate: platform_id, plus ":" and union_id for
                        // WeChat.
                        StringBuffer snsId = new StringBuffer(parameters.get("platform_id"));
                        if (accountType.equals(CGAccountType.WeChat)) {
                            snsId.append(":").append(parameters.get("union_id"));
                        }
                        CGSessionCN.getInstance().setSnsId(snsId.toString());
                        CGSessionCN.getInstance().setSnsName(parameters.get("nick_name"));
                        CGSessionCN.getInstance().setSnsAccessToken(parameters.get("access_token"));
                        CGSessionCN.getInstance().setEmail(parameters.get("platform_email"));
                        CGSessionCN.getInstance().setPic(parameters.get("pic"));
                        key = parameters.get("social_type");
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Email)) {
                        CGSessionCN.getInstance().setEmail(parameters.get("email"));
                        key = "email";
                    } else if (accountType.getGroup().equals(CGAccountType.Group.Express)) {
                        if (response.has("email") && !response.isNull("email")) {
                            CGSessionCN.getInstance().setAccountType(CGAccountType.Email);
                            CGSessionCN.getInstance().setEmail(response.getString("email"));
                            key = "email";
                        }
                    }
                    CGSessionCN.getInstance().setFpid(response.getString("fpid"));
                    CGSessionCN.getInstance().setSessionKey(response.getString("session_key"));
                    // Expiry is absolute Unix seconds: now plus session_expire_in, and the
                    // relative value is kept too.
                    CGSessionCN.getInstance().setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                    CGSessionCN.getInstance().setExpirein(response.getLong("session_expire_in"));
                    CGSessionCN.getInstance().setCreateTs(response.getLong("created_ts"));
                    // Same mobile extraction and masking as in authenticate; the last matching
                    // entry wins.
                    JSONArray jsonArray = response.optJSONArray("platform_ids");
                    int length = jsonArray != null ? jsonArray.length() : 0;
                    for (int i = 0; i < length; i++) {
                        String platformId = jsonArray.getString(i);
                        if (platformId.contains(CGAccountType.Mobile.name().toLowerCase())) {
                            String mobile = platformId.replace("mobile:", "");
                            if (!mobile.contains("****")) {
                                mobile = hideMobile(mobile);
                            }
                            CGSessionCN.getInstance().setMobile(mobile);
                        }
                    }
                    // Same social_detail rule: only the item for this account type may override
                    // the sns name.
                    JSONArray array = response.optJSONArray("social_detail");
                    if (array != null) {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE)
                                .logLevel(LogLevel.d)
                                .logs(String.format("%s:%s", "social_detail", array.toString()))
                                .build());
                        int count = array.length();
                        for (int i = 0; i < count; i++) {
                            final JSONObject item = array.getJSONObject(i);
                            final String keyName = item.keys().next();
                            final CGAccountType type = CGAccountType.fromString(keyName);
                            if (type != null && accountType.equals(type)) {
                                final String snsName = item.getJSONObject(keyName).optString("nick_name");
                                if (!TextUtils.isEmpty(snsName) && !snsName.equals("null")) {
                                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE)
                                            .logLevel(LogLevel.d)
                                            .logs(String.format("snsname:%s", snsName))
                                            .build());
                                    CGSessionCN.getInstance().setSnsName(snsName);
                                }
                            }
                        }
                    }
                    final int verifyStatus = response.optInt("verify_idcard_status", 0);
                    CGSessionCN.getInstance().setIdCardVerify(verifyStatus != 0);
                    CGSessionCN.getInstance().save();
                    // Only the created_ts JSON record is written here, with the time in
                    // milliseconds; this path never touches user_create_ts.
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        getCurrentUser().update(key, CGSessionCN.getInstance().getSnsId(), CGSessionCN.getInstance().getEmail(), response.getString("created_ts"));
                        JSONObject object = new JSONObject();
                        object.put("fpid", CGSessionCN.getInstance().getFpid());
                        long created_ts = Long.parseLong(response.getString("created_ts"), 10) * 1000L;
                        object.put(KEY_UID_CREATE_TS, created_ts);
                        Log.e(LOG_TAG, "created_ts:" + object.toString());
                        LocalStorageUtils.save(getActiveContext(), KEY_UID_CREATE_TS, object.toString());
                    }

                    // is_new is read as a boolean, as in authenticate, but without the
                    // media-manager call or the not-new log entry.
                    if (response.has("is_new") && response.getBoolean("is_new") == true) {
                        CGSessionCN.getInstance().setNew(response.getBoolean("is_new"));
                        CGDataControl.logNewUser(response.getString("fpid"));
                    } else {
                        CGSessionCN.getInstance().setNew(false);
                    }

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "suiyi tryBindSuccess:" + CGSessionCN.getInstance().toJsonString());

                    // The session key is published before tryBindSuccess so the callback already
                    // sees it.
                    setUserLoginInfo(CGSessionCN.getInstance());
                    bindCallback.tryBindSuccess(CGSessionCN.getInstance());
                } catch (JSONException e) {
                    // A parse failure goes to tryBindError as FailedToParseAccountResponse, even
                    // though the session may already be cleared and partly refilled.
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(LogLevel.e)
                            .methodName("authenticate")
                            .eTag("account-bind-callback")
                            .eventParams(accountType.getSocialType())
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .logs("cn onLoginError error  =" + e.getMessage())
                            .build());
                    CGError e1 = CGError.FailedToParseAccountResponse;
                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "suiyi tryBindError:" + e1.toJsonString());

                    bindCallback.tryBindError(e1);
                }
            }

            @Override
            public void onError(CGError e) {
                // Request failures are logged with their code and passed unchanged to
                // tryBindError.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-bind-callback")
                        .eventParams(accountType.getSocialType())
                        .errorCode(e.getErrCode())
                        .logs("cn login error:" + e.toJsonString())
                        .build());
                bindCallback.tryBindError(e);
            }
        });
    }

    // 投放渠道登录
    public void authenticateMedia(JSONObject parameters) {
        // Login from a platform identity given as JSON. bi_data is written into the passed
        // JSONObject itself, then every key is copied into a string map for RequestHelper, and a
        // key whose read throws is left out. Results always go to the login handlers, never the
        // bind ones.
        try {
            JsonObject obj = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getSelfAttributionBaseData", null);
            if (obj != null) {
                parameters.put("bi_data", obj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Map<String, String> params = new HashMap<>();
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                String value = parameters.getString(key);
                params.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(LogLevel.d)
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(parameters.toString())
                            .currentState("success")
                            .logs("[caltanix]cn login:" + CGMobileLoginCN.loggedResponse(response))
                            .build());
                    // Same BI session id handling as authenticate: the text "null" counts as
                    // empty.
                    String sessionId = response.optString("bi_session_id");
                    if ("null".equals(sessionId)) {
                        sessionId = "";
                    }
                    if (!TextUtils.isEmpty(sessionId)) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession", "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                    }
                    // The account is recorded as CNMedia, with platUid as the sns id and platToken
                    // as the access token; missing fields become empty strings through optString.
                    CGSessionCN.getInstance().clear();
                    CGSessionCN.getInstance().setAccountType(CGAccountType.CNMedia);
                    CGSessionCN.getInstance().setSnsPlatform(CGAccountType.CNMedia.name());
                    CGSessionCN.getInstance().setSnsId(parameters.optString("platUid"));
                    CGSessionCN.getInstance().setSnsName(parameters.optString("displayName", ""));

                    // When extraJson is present, its displayName replaces the top-level one, with
                    // "" if it lacks that field. extraJson that is not valid JSON throws and ends
                    // in a login error.
                    if (parameters.has("extraJson")) {
                        JSONObject json = new JSONObject(parameters.getString("extraJson"));
                        String displayName = json.optString("displayName", "");
                        CGSessionCN.getInstance().setSnsName(displayName);
                    }
                    CGSessionCN.getInstance().setSnsAccessToken(parameters.optString("platToken"));
                    CGSessionCN.getInstance().setFpid(response.getString("fpid"));
                    CGSessionCN.getInstance().setSessionKey(response.getString("session_key"));
                    // The expiry is absolute Unix seconds. user_create_ts is first saved with the
                    // raw value, then overwritten in milliseconds below when created_ts is not
                    // "0".
                    CGSessionCN.getInstance().setExpireOn(System.currentTimeMillis() / 1000L + response.getLong("session_expire_in"));
                    CGSessionCN.getInstance().setState(CGSessionBase.State.Active);
                    CGSessionCN.getInstance().setExpirein(response.getLong("session_expire_in"));
                    CGSessionCN.getInstance().setCreateTs(response.getLong("created_ts"));
                    LocalStorageUtils.save(getActiveContext(), "user_create_ts", response.getLong("created_ts"));
                    CGSessionCN.getInstance().save();
                    if (response.has("created_ts") && !"0".equals(response.getString("created_ts"))) {
                        getCurrentUser().update(CGAccountType.CNMedia.name(), CGSessionCN.getInstance().getSnsId(), CGSessionCN.getInstance().getEmail(), response.getString("created_ts"));
                        JSONObject object = new JSONObject();
                        object.put("fpid", CGSessionCN.getInstance().getFpid());
                        long created_ts = Long.parseLong(response.getString("created_ts"), 10) * 1000L;
                        LocalStorageUtils.save(getActiveContext(), "user_create_ts", created_ts);

                        object.put(KEY_UID_CREATE_TS, created_ts);
                        Log.e(LOG_TAG, "created_ts:" + object.toString());
                        LocalStorageUtils.save(getActiveContext(), KEY_UID_CREATE_TS, object.toString());
                    }

                    // Here is_new must be the integer 1, and a missing field marks the user as not
                    // new.
                    if (response.has(KEY_IS_NEW_USER) && 1 == response.getInt(KEY_IS_NEW_USER)) {
                        CGSessionCN.getInstance().setNew(true);
                        CGDataControl.logNewUser(response.getString("fpid"));
                    } else {
                        CGSessionCN.getInstance().setNew(false);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(LogLevel.d)
                                .methodName("authenticate")
                                .eTag("account-login-callback")
                                .eventParams(CGAccountType.CNMedia.getSocialType())
                                .currentState("success")
                                .logs("cn not new_user fpid" + response.get("fpid"))
                                .build());
                    }
                    // With IS_MEDIA_CN set and an extra_data string that is neither empty nor
                    // "null", its id and name replace the sns id and name. Missing parts become
                    // empty strings through optString.
                    if (ContextConstantUtils.IS_MEDIA_CN && response.has("extra_data")) {
                        String extra_data = response.optString("extra_data");
                        if (!TextUtils.isEmpty(extra_data) && !"null".equals(extra_data)) {
                            JSONObject object = new JSONObject(extra_data);
                            String play_user_id = object.optString("id", "");
                            String play_user_name = object.optString("name", "");
                            CGSessionCN.getInstance().setSnsName(play_user_name);
                            CGSessionCN.getInstance().setSnsId(play_user_id);
                        }
                    }
                    // Publishes the session key before onLoginSuccess, as the other paths do.
                    setUserLoginInfo(CGSessionCN.getInstance());
                    CGAccountCN.getInstance().onLoginSuccess(CGSessionCN.getInstance());
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .errorCode(CGError.FailedToParseAccountResponse.getErrCode())
                            .methodName("authenticate")
                            .eTag("account-login-callback")
                            .eventParams(CGAccountType.CNMedia.getSocialType())
                            .logs("cn onLoginError error ： " + e.getMessage())
                            .build());
                    // Parse failures always go to onLoginError, since this path has no bind case.
                    CGAccountCN.getInstance().onLoginError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                // Request failures are logged and passed unchanged to onLoginError.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(LogLevel.e)
                        .methodName("authenticate")
                        .eTag("account-login-callback")
                        .eventParams(CGAccountType.CNMedia.getSocialType())
                        .logs("cn login error:" + error.toJsonString())
                        .build());
                CGAccountCN.getInstance().onLoginError(error);
            }
        });
    }

    /**
     * Masks the middle four digits of an 11-digit run: the first three are kept, the next four
     * become ****, and the last four are kept. Example: "12345678901" gives "123****8901". Null or
     * empty input gives "", and text without such a run comes back unchanged.
     */
    private String hideMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) return "";
        String pattern = "(\\d{3})\\d{4}(\\d{4})";
        return Pattern.compile(pattern).matcher(mobile).replaceAll("$1****$2");
    }

    // endregion } --------------- session ---------------


}
