/*
 * Runs the phone and email account flows against the account passport service: code login, sending
 * SMS or email codes, registration, code checks, password reset and logout. Each public API method
 * first checks its input and reports problems through its callback without touching the network.
 * It then builds a parameter map keyed by a "method" name, resolves the URL from that name, and
 * hands both to request. request signs the map, logs a masked copy, queues a Volley request and
 * turns the server's status and error fields into listener calls. Static state set beforehand is
 * shared by every call: appInfo (adds game_id), mobilePattern (phone validation) and ShowLoading.
 * Successful login or registration stores the session in userSession and local storage, and logout
 * clears both.
 */
package com.caltanix.sdk.account.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountUrlManager;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.Utils.DDErrorCode;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members, so all callers share one set of configuration and login state for the
 * process.
 */
public class CGMobileLoginCN {
    static {
        // Runs once when the class is first loaded, before any caller can read the four codes. The
        // login pair is matched in onActivityResult; the bind pair is not read anywhere in this
        // class.
        DDPHONE_LOGIN_REQUEST_CODE = 1024;
        DDPHONE_LOGIN_RESULT_CODE = 1025;
        DDPHONE_BIND_REQUEST_CODE = 1026;
        DDPHONE_BIND_RESULT_CODE = 1027;
    }

    private static String TAG = CGMobileLoginCN.class.getSimpleName();

    /**
     * Passed unchanged to DeviceUtils.isChinaPhoneLegal by every phone validation here, so
     * setMobileNumberPattern must run before the first login, code send or code check to take
     * effect.
     */
    public static String mobilePattern = null;
    /**
     * Holds the last session written by persistUserSession; DDLogOutApi resets it to null.
     */
    private static UserSession userSession;
    public static int DDPHONE_LOGIN_REQUEST_CODE;
    public static int DDPHONE_LOGIN_RESULT_CODE;
    public static int DDPHONE_BIND_REQUEST_CODE;
    public static int DDPHONE_BIND_RESULT_CODE;
    /**
     * Volatile because network callbacks set it while callers may read it on other threads. It
     * turns true only after a session has been written to storage, and DDLogOutApi turns it back
     * to false.
     */
    private static volatile boolean mIsLogin = false;
    /**
     * Must be assigned before an activity result reaches onActivityResult, which calls it without
     * a null check.
     */
    public static DDPhoneLoginCallback mCallback;

    public static void setDebug(boolean debug) {
        CGMobileLoginCN.debug = debug;
    }

    public static void setMobileNumberPattern(String mobilePattern) {
        CGMobileLoginCN.mobilePattern = mobilePattern;
    }

    public static boolean getDebug() {
        return debug;
    }

    private static boolean debug = false;

    /**
     * Replaces any earlier AppInfo. Until this runs, loginApi, both sendSignCode overloads,
     * registration, code check and password reset send no game_id at all.
     */
    public static void setAppInfo(String gameId, String gameKey) {
        appInfo = new AppInfo();
        appInfo.appId = gameId;
        appInfo.appkey = gameKey;
    }

    public static boolean isShowLoading() {
        return ShowLoading;
    }

    /**
     * Starts true and is overwritten by each loginApi call. showLoginWelcome reads it, so the last
     * login's showLoading choice also governs welcomes from onActivityResult.
     */
    private static boolean ShowLoading = true;

    public static AppInfo getAppInfo() {
        return appInfo;
    }

    private static AppInfo appInfo;

    /**
     * Logs in with a phone number and SMS code. On success it persists the session, reports it,
     * and may show the welcome popup.
     */
    public static void loginApi(Context context, final String mobile, String verifyCode, String fpid, final DDPhoneLoginCallback loginCallback, boolean showLoading) {
        // Without a callback there is nowhere to report, so this case is only logged and nothing
        // is sent.
        if (loginCallback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs(" DDLoginApi loginCallback is null! ").build());
            return;
        }
        // Checks run in a fixed order and the first failure wins: empty mobile gives 2200, empty
        // code gives -101, and a pattern mismatch gives -100.
        if (TextUtils.isEmpty(mobile)){
            loginCallback.onFail(2200, DDErrorCode.inquiryErrorMSG(2200));
            return;
        }
        //验证码校验
        if (TextUtils.isEmpty(verifyCode)){
            loginCallback.onFail(-101, DDErrorCode.inquiryErrorMSG(-101));
            return;
        }
        if(!DeviceUtils.isChinaPhoneLegal(CGMobileLoginCN.mobilePattern,mobile)){
            loginCallback.onFail(-100, DDErrorCode.inquiryErrorMSG(-100));
            return;
        }
        // Stored before the request is queued, so the welcome shown after this login follows this
        // call's showLoading flag.
        ShowLoading = showLoading;
        Map<String, String> params = new HashMap<>();
        params.put("method", "loginWithPhoneCode");
        // game_id is left out of the request entirely, not sent empty, when setAppInfo has not
        // been called.
        if (appInfo != null) {
            params.put("game_id", appInfo.appId);
        }
        params.put("mobile", mobile);
        params.put("code", verifyCode);

        // Attribution data is fetched by reflection. Any failure, or a null result, only drops
        // bi_data, and the login request still goes out. A missing install channel id is sent as
        // an empty string.
        try {
            JsonObject attrObj = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg",
                    "getSelfAttributionBaseData", null);
            if (null != attrObj) {
                Object channelId = ContextConstantUtils.getNormalKV("install_channelid");
                attrObj.addProperty("install_channelid", channelId != null ? String.valueOf(channelId): "");
                params.put("bi_data", attrObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // android_id and fpid are each added only when non-empty.
        String deviceId = DeviceUtils.getAndroidId(context);
        if (!TextUtils.isEmpty(deviceId))
        {
            params.put("android_id", deviceId);
        }
        if (!TextUtils.isEmpty(fpid)){
            params.put("fpid", fpid);
        }
        params.put("session_key", ContextConstantUtils.getSessionKey());

        // The URL is derived from the method name, so the map's "method" entry must be set before
        // this line.
        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));

        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A non-empty bi_session_id is handed to the BI session class by reflection. A
                    // failure there is only printed, and the login still completes.
                    String sessionId = jsonObject.optString("bi_session_id");
                    if (!TextUtils.isEmpty(sessionId)) {
                        try {
                            ReflectionUtils.invokePrivateStaticMethod("com.caltanix.sdk.bi.CGSDKBiSession",
                                    "createSessionId", new Class[]{String.class}, sessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "sessionId:" + CGSDKBiSession.getSessionId());
                    }

                    // getString throws when fpid or session_key is missing from the reply. That
                    // skips persistence and the success callback and reports -10 instead.
                    CGMobileLoginCN.persistUserSession(jsonObject, jsonObject.getString("fpid"),jsonObject.getString("session_key"), mobile);
                    loginCallback.onSuccess(userSession);

                    //展示登陆欢迎信息
                    showLoginWelcome(userSession.getFpid(), ContextConstantUtils.getCurrentActivity());

                } catch (JSONException e) {
                    // Reached when the reply lacks a required field, so the caller gets -10 rather
                    // than a partial session.
                    e.printStackTrace();
                    loginCallback.onFail(-10,DDErrorCode.inquiryErrorMSG(-10));
                }
            }

            @Override
            public void onError(CGError error) {
                // Passes the code and message built in request, for example 9 for the locked state
                // or the server's own error number.
                loginCallback.onFail(error.getErrCode(),error.getExtra());
            }
        });
    }

    /**
     * Calls onLogOutFail when no login is recorded. Otherwise it clears the in-memory session, the
     * login flag and the stored "sms_user_session" entry, then calls onLogOutComplete.
     */
    public static void DDLogOutApi(DDPhoneLogOutCallback callback) {
        if (!mIsLogin) {
            //不存在登录账号
            callback.onLogOutFail("未登录");
        } else {
            //存在登录账号
            userSession = null;
            // Cleared before the storage wipe so the flag is already false when the callback runs.
            mIsLogin = false;
            //清除本地缓存
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "sms_user_session");
            callback.onLogOutComplete();
        }
    }

    /**
     * Builds a UserSession from the reply's data object, writes it to local storage under
     * "sms_user_session" and marks the user as logged in.
     */
    private static void persistUserSession(JSONObject response, String fpid, String session_key, String mobile) {

        // persist in the local storage
        if (response != null) {
            try {
                String uid = response.getString("fpid");
                String uSessionKey = response.getString("session_key");
                // Optional fields fall back to defaults: expiry 0 seconds, created_ts 0, is_new
                // false and verify status 0.
                long expireInSeconds = 0;
                if (response.has("session_expire_in")) {
                    expireInSeconds = response.getLong("session_expire_in");
                }
                // Converts relative seconds into an absolute epoch-second deadline. For example, a
                // current time of 1,700,000,000 s with session_expire_in 7200 gives 1,700,007,200;
                // with no expiry field the deadline equals the current second.
                long expireAt = System.currentTimeMillis()/1000 + expireInSeconds;

                long createdTs = 0;
                if (response.has("created_ts")) {
                    createdTs = response.getLong("created_ts");
                }
                boolean is_new = false;
                if(response.has("is_new")){
                    is_new = response.getBoolean("is_new");
                }
                // Any non-zero status counts as verified: 0 becomes false, while 1 or 2 become
                // true.
                int verifyStatus = response.optInt("verify_idcard_status", 0);
                userSession = new UserSession(uid, uSessionKey, fpid,session_key,expireAt, createdTs,mobile,is_new, verifyStatus != 0);
                // Uses the same storage key that DDLogOutApi wipes, so the two stay paired.
                LocalStorageUtils.writeObject(
                        ContextConstantUtils.getActiveContext(), "sms_user_session", userSession);
                mIsLogin = true;
            } catch (JSONException e) {
                // A malformed optional field, such as non-numeric created_ts, lands here. The
                // previous userSession and login flag are then left as they were.
                e.printStackTrace();
            }
        }

    }

    /**
     * Takes game_id from ContextConstantUtils instead of appInfo and does no local validation.
     * Every server failure is reduced to its message for the callback.
     */
    public static void sendVerifyCode(String length, String fpid, final DDPhoneSmsCallback smsCallback){
        Map<String, String> params = new HashMap<>();
        params.put("method", "sendVerifyCode");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("length", length);
        params.put("fpid", fpid);
        params.put("session_key", ContextConstantUtils.getSessionKey());
        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));
        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                smsCallback.onSuccess();
            }
            @Override
            public void onError(CGError error) {
                smsCallback.onFail(error.getExtra());
            }
        });
    }

    /**
     * Sends the "sendCaptcha" request for a phone number without checking the number locally; only
     * the error message reaches the callback.
     */
    public static void sendSignCode(String phoneNumber, String length, String fpid, final DDPhoneSmsCallback smsCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "sendCaptcha");
        params.put("mobile", phoneNumber);
        if (appInfo != null) {
            params.put("game_id", appInfo.appId);
        }
        params.put("length", length);
        params.put("fpid", fpid);
        params.put("session_key", ContextConstantUtils.getSessionKey());
        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));
        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                smsCallback.onSuccess();
            }

            @Override
            public void onError(CGError error) {
                smsCallback.onFail(error.getExtra());
            }
        });

    }

    /**
     * Sends a code by SMS or email depending on smsType. It picks a channel and a type code,
     * validates the address for that channel, and attaches a device id.
     */
    public static void sendSignCode(String mobile,SmsType smsType, final DDPhoneSmsCallback smsCallback) {
        // Only SEND_CODE_TO_EMAIL selects the email channel (2); every other value, including
        // REGISTER_EMAIL, uses SMS (1).
        int type;
        if (smsType == SmsType.SEND_CODE_TO_EMAIL){
            type = 2;
        }else{
            type = 1;
        }
        //手机号电子邮箱有效性检验
        if (TextUtils.isEmpty(mobile)) {
            smsCallback.onFail(DDErrorCode.inquiryErrorMSG(2200));

            return;
        }

        if (smsType == null) {
            smsCallback.onFail("验证码类型不能为空");

            return;
        }
        // Validation follows the channel: type 2 must pass the email check (-103), and type 1 must
        // match the phone pattern (-100).
        if (type == 2) {
            //邮箱验证码 邮箱
            if (!DeviceUtils.isEmailAddress(mobile)){
                smsCallback.onFail(DDErrorCode.inquiryErrorMSG(-103));
                return;
            }
        }else {
            if (!DeviceUtils.isChinaPhoneLegal(CGMobileLoginCN.mobilePattern,mobile))
            {
                smsCallback.onFail(DDErrorCode.inquiryErrorMSG(-100));

                return;
            }
        }
        // Maps smsType to the server's type code: RESET_PASSWORD gives "2", LINK_MOBILE "3",
        // REGISTER_EMAIL and SEND_CODE_TO_EMAIL "4", and REGISTER "1". For example, REGISTER_EMAIL
        // ends up as an SMS with type "4".
        String tkType;
        if (smsType == SmsType.RESET_PASSWORD){
            tkType = "2";
        }else if (smsType.equals(SmsType.LINK_MOBILE)){
            tkType = "3";
        }else if (smsType == SmsType.REGISTER_EMAIL || smsType == SmsType.SEND_CODE_TO_EMAIL){
            tkType = "4";
        }else{
            tkType = "1";
        }

        // The method name and address key change together: sendEmail with "email", or sendSms with
        // "mobile".
        Map<String, String> params = new HashMap<>();
        if (type == 2){
            params.put("method", "sendEmail");
            params.put("email", mobile);
        }else {
            params.put("method", "sendSms");
            params.put("mobile", mobile);
        }

        if (null != appInfo){
            params.put("game_id", appInfo.appId);
        }
        params.put("type", tkType);

        // fall back to a stored random id when no android id is available
        String deviceId = DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext());
        // The generated UUID is saved under "uuid", so later calls on a device without an android
        // id reuse the same value instead of creating a new one.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "uuid", null);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "uuid", deviceId);
            }
        }
        params.put("deviceId", deviceId);

        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));
        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                smsCallback.onSuccess();
            }

            @Override
            public void onError(CGError error) {
                smsCallback.onFail(error.getExtra());
            }
        });
    }

    /**
     * Registers a phone account from an SMS token and password. On success it persists the session
     * just like a login, then returns the credentials and fpid.
     */
    public static void mobileRegisterApi(Context context, String verifyCode, final String mobile, final String password, String fpid, final DDPhoneRegisterCallback registerCallback) {
        //验证码校验
        if (TextUtils.isEmpty(verifyCode)){
            // An empty code is reported with 2200 and an empty password with 1105. Neither the
            // mobile number nor the password format is checked locally.
            registerCallback.onFail(DDErrorCode.inquiryErrorMSG(2200));
            return;
        }

        if (TextUtils.isEmpty(password)){
            registerCallback.onFail(DDErrorCode.inquiryErrorMSG(1105));
            return;
        }
        // Read once here, but the value put into the map below is read again from DeviceUtils.
        String deviceId = DeviceUtils.getAndroidId(context);

        Map<String, String> params = new HashMap<>();
        params.put("method", "registerWithSms");
        if (appInfo != null) {
            params.put("game_id", appInfo.appId);
        }

        params.put("session_key", ContextConstantUtils.getSessionKey());
        // Attribution data is handled as in loginApi: a failure only omits bi_data.
        try {

            JsonObject attrObj = (JsonObject) ReflectionUtils.invokeStaticMethod("com.caltanix.sdk.bi.data.CGBiDataMsg", "getSelfAttributionBaseData", null);
            if (null != attrObj) {
                Object channelId = ContextConstantUtils.getNormalKV("install_channelid");
                attrObj.addProperty("install_channelid", channelId != null ? String.valueOf(channelId): "");
                params.put("bi_data", attrObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The verification code is sent under the key "token", not "code" as in loginApi.
        params.put("password", password);
        params.put("token", verifyCode);
        if (!TextUtils.isEmpty(deviceId)) {
            params.put("android_id", DeviceUtils.getAndroidId(context));
        }
        if (!TextUtils.isEmpty(fpid)){
            params.put("fpid", fpid);
        }
        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));
        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Both fields are read before persisting; if either is missing, the callback
                    // gets the -10 message and no session is stored.
                    CGMobileLoginCN.persistUserSession(jsonObject, jsonObject.getString("fpid"),jsonObject.getString("session_key"), mobile);
                    // Hands back the password the caller supplied, together with the new fpid,
                    // after the session is stored.
                    registerCallback.onSuccess(mobile, password,jsonObject.getString("fpid"),"注册成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                    registerCallback.onFail(DDErrorCode.inquiryErrorMSG(-10));
                }
            }

            @Override
            public void onError(CGError error) {
                registerCallback.onFail(error.getExtra());
            }
        });
    }

    /**
     * Asks the server to check a code and hands back the token it returns. The channel and
     * type-code rules match sendSignCode.
     */
    public static void mobileCheckVerifyCodeApi(String mobile, String code, SmsType smsType, String fpid, final DDPhoneCheckCodeCallback checkCallback){
        int type;
        if (smsType == SmsType.SEND_CODE_TO_EMAIL){
            type = 2;
        }else{
            type = 1;
        }
        // Uses the same smsType-to-type mapping as sendSignCode, so a code sent with one smsType
        // must be checked with that same smsType.
        String tkType;
        if (smsType == SmsType.RESET_PASSWORD){
            tkType = "2";
        }else if (smsType == SmsType.LINK_MOBILE){
            tkType = "3";
        }else if (smsType == SmsType.REGISTER_EMAIL || smsType == SmsType.SEND_CODE_TO_EMAIL){
            tkType = "4";
        }else{
            tkType = "1";
        }

        //手机号电子邮箱有效性检验
        if (TextUtils.isEmpty(mobile)) {
            checkCallback.onFail(DDErrorCode.inquiryErrorMSG(2200));
            return;
        }

        //验证码校验
        if (TextUtils.isEmpty(code)) {
            checkCallback.onFail(DDErrorCode.inquiryErrorMSG(-101));
            return;
        }

        // Emails are validated here but are still sent under the "mobile" key, since this request
        // has no separate email field.
        if (type == 2) {
            //邮箱验证码 邮箱
            if (!DeviceUtils.isEmailAddress(mobile)) {
                checkCallback.onFail(DDErrorCode.inquiryErrorMSG(-103));
                return;
            }
        }else{
            if(!DeviceUtils.isChinaPhoneLegal(CGMobileLoginCN.mobilePattern,mobile)){
                checkCallback.onFail(DDErrorCode.inquiryErrorMSG(-100));
                return;
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "captchaValidation");
        if (appInfo != null) {
            params.put("game_id", appInfo.appId);
        }
        // fpid is optional and added only when non-empty; game_id depends on appInfo.
        params.put("mobile", mobile);
        params.put("code", code);
        params.put("type", tkType);
        if (!TextUtils.isEmpty(fpid)){
            params.put("fpid", fpid);
        }
        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));
        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The returned token is what resetMobilePasswordApi expects as its token
                    // argument.
                    String token = jsonObject.getString("token");
                    checkCallback.onSuccess(token);
                } catch (JSONException e) {
                    e.printStackTrace();
                    checkCallback.onFail(DDErrorCode.inquiryErrorMSG(-10));
                }
            }

            @Override
            public void onError(CGError error) {
                checkCallback.onFail(error.getExtra());
            }
        });
    }

    /**
     * Sets a new password using the token from mobileCheckVerifyCodeApi.
     */
    public static void resetMobilePasswordApi(String newPassword, String confirmPassword, String token, final DDPhoneSmsCallback resetCallback){
        // Checks run in this order: either field empty gives 1105, a bad format gives -102, a
        // mismatch gives 2300, and a missing token gives a plain message.
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)){
            resetCallback.onFail(DDErrorCode.inquiryErrorMSG(1105));
            return;
        }
        if (!DeviceUtils.isMobilePassword(newPassword)){
            resetCallback.onFail(DDErrorCode.inquiryErrorMSG(-102));
            return;
        }
        if (!newPassword.equals(confirmPassword)){
            resetCallback.onFail(DDErrorCode.inquiryErrorMSG(2300));
            return;
        }
        if (TextUtils.isEmpty(token)){
            resetCallback.onFail("验证token为空");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "resetPasswordConfirm");
        if (appInfo != null) {
            params.put("game_id", appInfo.appId);
        }
        params.put("token", token);
        params.put("password", newPassword);
        // newPassword also fills confirm_password; the equality check above makes the two values
        // identical.
        params.put("confirm_password", newPassword);
        String requestUrl = CGAccountUrlManager.getAccountPassportClientUrl(params.get("method"));
        CGMobileLoginCN.request(params, requestUrl, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                resetCallback.onSuccess();
            }

            @Override
            public void onError(CGError error) {
                resetCallback.onFail(error.getExtra());
            }
        });
    }

    /**
     * Handles results from the login screen, for callers that forward their Activity results here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        // Both codes must match; bind results and any other request codes are ignored.
        if (requestCode == CGMobileLoginCN.DDPHONE_LOGIN_REQUEST_CODE && resultCode == DDPHONE_LOGIN_RESULT_CODE) {
            // Status 1 means success and 2 means cancel. A missing extra reads as 0, and 0 or any
            // other value triggers no callback.
            int status = data.getIntExtra("status", 0);
            if (status == 1) {
                // The session travels as a Serializable extra, so UserSession has to stay
                // serializable.
                UserSession session = (UserSession)data.getSerializableExtra("session");
                mCallback.onSuccess(session);
                showLoginWelcome(session.getFpid(),ContextConstantUtils.getCurrentActivity());
            } else if (status == 2) {
                mCallback.onCancel();
            }
        }
    }

    /**
     * Shows a full-width popup below the top of the visible frame and dismisses it after three
     * seconds.
     */
    public static void showLoginWelcome(String fpid, Activity activity) {
        // Also returns before touching the activity, so a disabled welcome needs no window.
        if (!ShowLoading) {
            return;
        }
        //获取当前激活窗体
        Window window = activity.getWindow();
        if (window == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logType(CGLog.LogType.rum)
                    .logs("Could not get current active window.").build());

            return;
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd_login_welcome"), null);
        final PopupWindow welcomePopup;
        // The resource string is used as a format pattern, with fpid filling its placeholder; a
        // pattern without a placeholder shows unchanged.
        String welcomeText = String.format(ResourceUtils.getString(activity, "dd_welcome_text"), fpid);
        TextView textView = popupView.findViewById(ResourceUtils.getId(activity, "dd_login_welcome_msg"));
        if (welcomeText != null) {
            textView.setText(welcomeText);
            welcomePopup = new PopupWindow(popupView);
            welcomePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            // Height is in pixels, so the band's on-screen size varies with screen density.
            welcomePopup.setHeight(200);
            welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(activity, "dd_login_welcome_popup_anim"));
            // A Handler with no looper argument binds to the calling thread, so this method must
            // run on a thread with a Looper, normally the main thread.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (welcomePopup != null && welcomePopup.isShowing()) {
                        welcomePopup.dismiss();
                    }
                }

            }, 3000);
            // r.top is the top of the visible area, usually the status bar's height, so the popup
            // sits just below it.
            Rect r = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            if (activity != null)
                welcomePopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, 0, r.top);
        }
    }

    /** The reply as it is logged: the session key, a credential, is masked like the request's. */
    static String loggedResponse(JSONObject response) {
        // For example, {"status":1,"data":{"session_key":"abc"}} becomes
        // {"status":1,"data":{"session_key":"***"}}. The pattern expects no space after the colon,
        // which matches JSONObject's compact output.
        return response.toString().replaceAll("\"session_key\":\"[^\"]*\"", "\"session_key\":\"***\"");
    }

    /**
     * Sends one signed POST-style JSON request and reduces the reply to a single onSuccess(data)
     * or onError call on the listener.
     */
    public static void request(final Map<String, String> parameters, final String requestUrl, final RequestHelper.OnRequestListener listener) {
        // keep credentials out of the log output
        Map<String, String> loggedParameters = new HashMap<>(parameters);
        // Only the copy is masked. The original map, with real values, is both sent and signed.
        for (String secretKey : new String[]{"password", "confirm_password", "session_key", "token"}) {
            if (loggedParameters.containsKey(secretKey)) {
                loggedParameters.put(secretKey, "***");
            }
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .module(CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format("Request URL: %s \n Request parameters: %s", requestUrl, loggedParameters)).build());

        // The response listener handles replies that reached the server; the error listener
        // handles transport failures and timeouts.
        CGJsonRequest cgJsonRequest = new CGJsonRequest(
                requestUrl,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without an integer status throws and is reported as a parse
                            // failure below.
                            int status = response.getInt("status");
                            // the operation was successful
                            if (status == 1) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .module(CGNormalReportLog.ACCOUNT_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logType(CGLog.LogType.rum)
                                        .logs("json request callback response = " + loggedResponse(response)).build());
                                // Only the inner data object reaches the listener, so callers read
                                // fields like fpid straight from it.
                                JSONObject data = response.getJSONObject("data");
                                listener.onSuccess(data);
                            } else {
                                // Error 9 maps to a fixed locked error. Error 8 carries the
                                // reply's data object as JSON text. Any other code gets its
                                // message from DDErrorCode.
                                int errorCode = response.getInt("error");
                                if (errorCode == 9) {
                                    listener.onError(CGError.IpStateLocked);
                                } else if (errorCode == 8) {
                                    CGError error = CGError.createUnKnowError(errorCode, response.getJSONObject("data").toString());
                                    listener.onError(error);
                                } else {
                                    CGError error = CGError.createUnKnowError(errorCode, DDErrorCode.inquiryErrorMSG(errorCode));
                                    listener.onError(error);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The error constant is shared, so setExtra overwrites any message it
                            // carried before. The message depends on the request's method name.
                            CGError error = CGError.FailedToParseAccountResponse;
                            error.setExtra(DDErrorCode.getDefaultErrorMSG(parameters.get("method")));
                            listener.onError(error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // A transport failure triggers a recheck of the account domain before the
                        // caller hears of it.
                        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.ACCOUNT_MODULE);
                        CGError err = CGError.FailedToConnectToAccountServer;
                        err.setExtra(DDErrorCode.getDefaultErrorMSG(parameters.get("method")));
                        listener.onError(err);
                    }
                }
        );
        cgJsonRequest.setNetworkExtendedParameters(RequestHelper.getNetworkExtendedParameters());

        // The signature covers the full, unmasked parameter map, so any parameter change after
        // this line would not be reflected in it.
        cgJsonRequest.setAuth(EncryptionUtils.makeSignatureV3(parameters));
        // Sets a 20 000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        cgJsonRequest.setRetryPolicy(new DefaultRetryPolicy( 20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Enqueueing is the last step, after auth, extended parameters and retry policy are all
        // set.
        NetworkUtils.add(cgJsonRequest);
    }

    /**
     * Selects both the delivery channel and the server's type code in sendSignCode and
     * mobileCheckVerifyCodeApi.
     */
    public enum SmsType {
        REGISTER,
        RESET_PASSWORD,
        LINK_MOBILE,
        REGISTER_EMAIL,
        SEND_CODE_TO_EMAIL;
    }

    /**
     * onSuccess receives the token that resetMobilePasswordApi requires.
     */
    public interface DDPhoneCheckCodeCallback {
        void onSuccess(String token);
        void onFail(String msg);
    }

    /**
     * onSuccess receives the mobile and password given to mobileRegisterApi, the fpid from the
     * reply, and a fixed message.
     */
    public interface DDPhoneRegisterCallback {
        void onSuccess(String mobile, String password,String fpid, String msg);
        void onFail(String msg);
    }

    /**
     * Shared by both sendSignCode overloads, sendVerifyCode and password reset; failures carry
     * only a message.
     */
    public interface DDPhoneSmsCallback {
        void onSuccess();
        void onFail(String msg);
    }

    /**
     * onFail gets a numeric code, negative for local checks; onCancel comes only from
     * onActivityResult.
     */
    public interface DDPhoneLoginCallback {
        void onSuccess(UserSession userSession);
        void onCancel();
        void onFail(int ddStatus,String msg);
    }

    /**
     * Used only by DDLogOutApi, which calls exactly one of the two methods.
     */
    public interface DDPhoneLogOutCallback {
        void onLogOutComplete();
        void onLogOutFail(String reason);
    }

    /**
     * This class reads only appId; appkey is stored by setAppInfo and exposed through getAppInfo.
     */
    public static class AppInfo {
        public String appId = null;
        public String appkey = null;
    }
}
