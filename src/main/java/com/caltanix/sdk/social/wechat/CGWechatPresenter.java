/*
 * Connects the SDK's WeChat module to the WeChat OpenSDK. initialize reads the app credentials and
 * mini program settings from a JSON config, creates and registers the shared IWXAPI, and passes it
 * to WechatSnsApiManager, which handles login, user data and auth replies. The share methods check
 * sizes, load a local file or download an image with Volley, shrink thumbnails and send a
 * SendMessageToWX request; WeChat's answer later reaches onResp, which maps it to a CGError and
 * reports it to the delegate on the UI thread through shareCallback. Mini program launches encrypt
 * a JSON payload into the path's content query, and one variant first fetches a platform token
 * from a configured server. handleIntent pulls a deep link out of WeChat's extra info and parses
 * it at once or keeps it until initialize runs; methods that dereference api without a null check
 * need initialize to have run first.
 */
package com.caltanix.sdk.social.wechat;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-share state: each share reports its outcome through the delegate, either directly
 * for local failures or later from onResp for the result WeChat sends back.
 */
public class CGWechatPresenter implements IPresenter {

    private final static String LOG_TAG = CGWechatPresenter.class.getSimpleName();

    private final static String SHARE_LOG_TAG = "[WX-Share]";

    /**
     * Formats to the string 7.1.0.0.0, which is reported once at the start of initialize.
     */
    private final static String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.0.0", 0);

    /**
     * Volatile because it is read from Runnables posted to the UI thread and from network
     * callbacks; every read checks for null first, so while it is unset, results and failures are
     * silently dropped.
     */
    protected volatile CGWechatHelper.Delegate delegate;

    /**
     * APP_ID, APP_SECRET and api stay null until initialize succeeds; launch methods register new
     * IWXAPI instances with APP_ID, and ddOpenLaunchWechatMiniProgramEnable treats an empty APP_ID
     * as not configured.
     */
    public String APP_ID = null;
    public String APP_SECRET = null;
    public IWXAPI api = null;

    /**
     * Deep link received by handleIntent before the helper reported itself initialized; initialize
     * replays it to the short-link manager and then clears it so it is parsed only once.
     */
    private String _innerDeeplink = null;

    /**
     * Width and height in pixels of the picture-share thumbnail; both sides are forced to this
     * value, so the aspect ratio is not kept.
     */
    private final static int THUMB_SIZE = 150;
    /**
     * UTF-8 byte limit for shared text and for a mini program share's webpageUrl; 10240 bytes is
     * 10 KB.
     */
    private final static int CONTENT_MAX_SIZE = 10240;
    /**
     * Limit on a picture's in-memory allocation size, not its file size; 25 * 1024 * 1024 =
     * 26,214,400 bytes.
     */
    private final static int PICTURE_MAX_SIZE = 25 * 1024 * 1024;
    /**
     * UTF-8 byte limits for a share's description (1024) and title (512), checked with
     * isStringLengthGreaterThan.
     */
    private final static int DESCRIPTION_MAX_SIZE = 1024;
    private final static int TITLE_MAX_SIZE = 512;
    /**
     * Upper bound on the compressed thumbnail bytes for mini program shares, 131,072 bytes,
     * compared in checkIconImage.
     */
    private final static int IMAGE_MAX_SIZE = 128 * 1024;
    private final static int MAX_SIZE_THUMBNAIL_BYTE = 256 * 1024;
    /**
     * UTF-8 byte limit on the webpage URL in shareWebpage, 10,240 bytes.
     */
    private final static int URL_MAX_SIZE = 10 * 1024;
    /**
     * Pixel-byte budget for thumbnails, 262,144 bytes; larger bitmaps are scaled down by the
     * square root of the ratio so the area shrinks by the full ratio.
     */
    private static final int THUMBMP_MAX_SIZE = 256 * 1024;

    /**
     * Mini program settings, all read in initialize with empty or false defaults, so a missing key
     * disables the related launch path instead of throwing.
     */
    private boolean launchMiniProgramEnable = false;
    private String wechatMiniProgramUserName = "";
    private String shareMiniGameUserName = "";
    private String wechatMiniProgramPath = "";
    private String wechatMiniProgramOfficialAccountPath = "";
    private String wechatMiniProgramType = "";

    /**
     * Host and path of the server that issues a platform token; only launchMiniProgramConversation
     * needs them, which is why launchWechatMiniProgramEnable checks them on top of the base
     * checks.
     */
    private String wechatMiniProgramUrlHost = "";
    private String wechatMiniProgramUrlPath = "";

    /**
     * Order matters: credentials are read and checked first, then api is created and shared, then
     * the optional mini program settings are read, and last any deep link held by handleIntent is
     * replayed.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION))
                .build());
        // getString throws JSONException when a key is missing, so an absent app_id or app_key
        // fails here before the empty check below.
        APP_ID = config.getString("app_id");
        APP_SECRET = config.getString("app_key");
        if (TextUtils.isEmpty(APP_ID) || TextUtils.isEmpty(APP_SECRET)) {
            throw new Exception("wechar appid or appkey not set");
        }
        // the app key is masked so it never reaches the logs
        JSONObject loggedConfig = new JSONObject(config.toString());
        loggedConfig.put("app_key", "***");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs("config" +  loggedConfig.toString())
                .build());
        // The API is created without an app id and then registered with APP_ID; the same instance
        // is used by every share and by handleIntent.
        api = WXAPIFactory.createWXAPI(ContextConstantUtils.getActiveContext(), null);
        api.registerApp(APP_ID);
        // Hands the API and credentials to the SNS manager, which login, getUserData, userUpdate,
        // onResume and SendAuth replies all go through.
        WechatSnsApiManager.getInstance().setData(api, APP_ID, APP_SECRET);

        launchMiniProgramEnable = config.optBoolean("launch_mini_program_enable", false);
        wechatMiniProgramUserName = config.optString("mini_program_id", "");
        wechatMiniProgramPath = config.optString("mini_program_path", "");
        wechatMiniProgramOfficialAccountPath = config.optString("mobile_mini_program_official_account_path", "");
        wechatMiniProgramType = config.optString("mini_program_type", "");
        wechatMiniProgramUrlHost = config.optString("mobile_miniprogram_request_host", "");
        wechatMiniProgramUrlPath = config.optString("mobile_miniprogram_request_path", "");

        shareMiniGameUserName = config.optString("share_mini_game_user_name", "");

        // A link stored by handleIntent while the module was not yet initialized is parsed now;
        // with nothing stored, the field is null and the block is skipped.
        if (!TextUtils.isEmpty(_innerDeeplink)) {
            Uri uri = Uri.parse(_innerDeeplink);
            CGShortLinkManager.getInstance().parseDelayDeeplinkPayload(uri);
            _innerDeeplink = null;
        }
    }

    @Override
    public void setDelegate(CGWechatHelper.Delegate _delegate) {
        this.delegate = _delegate;
    }

    /**
     * Dereferences api without a null check, so it needs initialize to have run.
     */
    @Override
    public boolean isWeChatAppInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * Login, user data, user update and resume handling are all forwarded to the singleton
     * manager, which holds the api and credentials set in initialize.
     */
    @Override
    public void login(CGCallback callback) {
        WechatSnsApiManager.getInstance().login(callback);
    }

    @Override
    public void getUserData(CGCallback callback) {
        WechatSnsApiManager.getInstance().getUserData(callback);
    }

    @Override
    public void userUpdate(CGCallback callback) {
        WechatSnsApiManager.getInstance().userUpdate(callback);
    }

    @Override
    public void onResume() {
        WechatSnsApiManager.getInstance().onResume();
    }

    /**
     * Requests that WeChat starts are only logged; for a show-message request the message's ext
     * info is logged as well, and nothing else reacts to it.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                .logLevel(CGLog.LogLevel.d)
                .logs("wechat onReq = " + baseReq)
                .build());
        // The type check and the instanceof check together guard the cast, so a request of another
        // class with the same type value is not cast.
        if (baseReq.getType()== ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && baseReq instanceof ShowMessageFromWX.Req) {
            String extInfo = ((ShowMessageFromWX.Req)baseReq).message.messageExt;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                    .logLevel(CGLog.LogLevel.d)
                    .logs("wechat extInfo = " + extInfo)
                    .build());
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                .logLevel(CGLog.LogLevel.d)
                .logType(CGLog.LogType.rum)
                .logs("wechat onResp = errCode:" + baseResp.errCode + " errStr:" + baseResp.errStr + " getType:" + baseResp.getType())
                .build());

        // Share replies are handled completely here and the method returns, so they never reach
        // the SNS manager.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
            CGError error = null;
            // Without a delegate there is nobody to tell, so the reply is dropped after the log
            // and no error report is written.
            if (delegate == null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                        .logLevel(CGLog.LogLevel.d)
                        .logs("wechat delegate==null : " + (delegate == null))
                        .build());
                return;
            }
            // Example: ERR_OK gives success; ERR_AUTH_DENIED or ERR_UNSUPPORT give a client-issue
            // error carrying errStr; ERR_USER_CANCEL gives a cancel error; any other code gives a
            // generic exception error carrying errStr.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    shareCallback(null);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    error = CGWechatError.WechatClientIssue();
                    error.setExtra(baseResp.errStr);
                    shareCallback(error);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    shareCallback(CGWechatError.WechatUserCancel());
                    break;
                default:
                    error = CGWechatError.WechatException();
                    error.setExtra(baseResp.errStr);
                    shareCallback(error);
                    break;
            }

            // error is set only in the client-issue and default branches, so success and user
            // cancel write no error report while the other failures do.
            if (error != null) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.SOCIAL_MODULE)
                        .subModule(CGNormalReportLog.WECHAT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .errorCode(error.getErrCode())
                        .logLevel(CGLog.LogLevel.e)
                        .thirdSdkErrorCode(String.valueOf(baseResp.errCode))
                        .logs("Wechat share Error:" + error.toJsonString())
                        .build());
            }

            return;
        }

        // Only login (SendAuth) responses go on to the SNS manager; others, such as a mini
        // program's return, are only logged above.
        if (baseResp instanceof SendAuth.Resp) {
            WechatSnsApiManager.getInstance().onResp(baseResp);
        }
    }

    /**
     * Deep-link handling is wrapped in a catch-all, so a bad or incomplete ext info payload is
     * only printed and the intent is still passed to api below.
     */
    @Override
    public void handleIntent(Intent intent, IWXAPIEventHandler iwxapiEventHandler) {

        if (intent != null) {
            try {
                // WeChat places the ext info in this intent extra; if it is empty or absent,
                // deep-link handling is skipped.
                String wxExtInfo = intent.getStringExtra("_wxappextendobject_extInfo");
                if (!TextUtils.isEmpty(wxExtInfo)) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "wechat")
                            .className(LOG_TAG)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .methodName("handleIntent")
                            .logs("wechart wxExtInfo:" + wxExtInfo)
                            .build());
                    JsonElement jsonElement = JsonParser.parseString(wxExtInfo);
                    if (jsonElement.isJsonObject()) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        // If deep_link is missing, get returns null and getAsString throws; the
                        // catch absorbs it and no deep link is handled.
                        String deepLink = jsonObject.get("deep_link").getAsString();
                        String innerDeepLink;
                        String action = null;
                        if (jsonObject.has("action") && jsonObject.get("action") != null) {
                            action = jsonObject.get("action").getAsString();
                        }
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "deepLink:" + deepLink);
                        if ("webshop_cn_login".equals(action)) {
                            innerDeepLink = deepLink;
                        } else {
                            Uri deepLinkUri = Uri.parse(deepLink);
                            innerDeepLink = deepLinkUri.getQueryParameter("deep_link");
                        }

                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "innerDeepLink:" + innerDeepLink);
                        // Before the helper is initialized the link is only stored, and initialize
                        // replays it later; afterwards it is parsed right away.
                        if (!CGWechatHelper.getInstance().isHelperInitialized()) {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "module not initialized innerDeepLink:" + innerDeepLink);
                            _innerDeeplink = innerDeepLink;
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "module initialized innerDeepLink:" + innerDeepLink);
                            Uri uri = Uri.parse(innerDeepLink);
                            CGShortLinkManager.getInstance().parseDelayDeeplinkPayload(uri);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // api is null until initialize, so an intent arriving earlier is not given to WeChat,
        // though its deep link may still have been stored above.
        if (api!=null) {
            api.handleIntent(intent, iwxapiEventHandler);
        }
    }

    /**
     * True only when APP_ID, the mini program path, type and user name are all non-empty and
     * launch_mini_program_enable was true in the config.
     */
    @Override
    public boolean ddOpenLaunchWechatMiniProgramEnable() {
        if (TextUtils.isEmpty(APP_ID)) {
            return false;
        }
        if (TextUtils.isEmpty(wechatMiniProgramPath)){
            return false;
        }
        if (TextUtils.isEmpty(wechatMiniProgramType)){
            return false;
        }

        if (TextUtils.isEmpty(wechatMiniProgramUserName)){
            return false;
        }

        return launchMiniProgramEnable;
    }

    /**
     * Adds the token server host and path to the base checks, since launchMiniProgramConversation
     * must request a token before it launches.
     */
    private boolean launchWechatMiniProgramEnable() {
        if (!ddOpenLaunchWechatMiniProgramEnable()) {
            return false;
        }
        if (TextUtils.isEmpty(wechatMiniProgramUrlPath)){
            return false;
        }

        if (TextUtils.isEmpty(wechatMiniProgramUrlHost)){
            return false;
        }

        return launchMiniProgramEnable;
    }

    /**
     * Each outcome reaches the callback, never the delegate: a config error, a length error, the
     * sendReq result, or a launch failure carrying the exception message.
     */
    @Override
    public void launchBusinessWXMiniProgram(CGWechatHelper.CGWXMiniProgramBusinessType businessType, String businessExt, CGWechatHelper.OnLaunchWXMiniProgramCallback onLaunchMiniProgramCallback) {
        try {
            String businessMiniProgramPath = null;
            // OfficialAccount is the only business type mapped to a path; any other type leaves
            // the path null and is reported as a configuration error below.
            if (CGWechatHelper.CGWXMiniProgramBusinessType.OfficialAccount.equals(businessType)){
                businessMiniProgramPath = wechatMiniProgramOfficialAccountPath;
            }

            if (!ddOpenLaunchWechatMiniProgramEnable() || TextUtils.isEmpty(businessMiniProgramPath)) {
                LogUtil.terminal(LogUtil.LogType.d,
                        LogUtil.NetLogType.rum,
                        LOG_TAG,
                        "[DDSdk Error] launchMiniProgram ddOpenLaunchWechatMiniProgramEnable is false");
                if(onLaunchMiniProgramCallback != null){
                    onLaunchMiniProgramCallback.onLaunchMiniProgramResultCallback(
                            businessType,
                            CGWechatError.WechatLaunchMiniProgramConfigureError());
                }

                return;
            }

            // The limit counts UTF-16 chars via String.length, not UTF-8 bytes as
            // isStringLengthGreaterThan does, so 1024 Chinese characters pass here.
            if(businessExt != null && businessExt.length() > 1024){
                LogUtil.terminal(LogUtil.LogType.d,
                        LogUtil.NetLogType.rum,
                        LOG_TAG,
                        "[DDSdk Error] launchMiniProgram Illegal parameter:" + businessExt);
                if(onLaunchMiniProgramCallback != null){
                    onLaunchMiniProgramCallback.onLaunchMiniProgramResultCallback(
                            businessType,
                            CGWechatError.WechatParamsExceedLimit());
                }
                return;
            }

            // A fresh IWXAPI is created and registered with the same APP_ID on each launch, so it
            // does not depend on api.
            IWXAPI wxapi = WXAPIFactory.createWXAPI(ContextConstantUtils.getActiveContext(), null);
            wxapi.registerApp(APP_ID);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wechatMiniProgramUserName;

            if (!TextUtils.isEmpty(businessExt)) {
                // The ext text is AES-encrypted with the mini program user name as key,
                // Base64-encoded and appended, giving a path such as the account path followed by
                // ?content= and the encoded text; an empty ext leaves the path unchanged.
                String encryptStr = EncryptionUtils.base64Encode(EncryptionUtils.encryptAES(businessExt, wechatMiniProgramUserName));
                businessMiniProgramPath = businessMiniProgramPath + "?content=" + encryptStr;
            }

            req.path = businessMiniProgramPath;
            // A RELEASE config or a production runtime picks the release build; any other
            // combination opens the preview build.
            if ("RELEASE".equals(wechatMiniProgramType) || RuntimeConstantsUtils.isProduction()) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            } else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            boolean launchReturn = wxapi.sendReq(req);

            LogUtil.terminal(LogUtil.LogType.d,
                    LogUtil.NetLogType.rum,
                    LOG_TAG,
                    "[DDSdk Error] launchMiniProgram isTurn: " + launchReturn);
            // A true sendReq result is reported as success with a null error; false becomes a
            // launch-failure error.
            if (onLaunchMiniProgramCallback != null){
                onLaunchMiniProgramCallback.onLaunchMiniProgramResultCallback(
                        businessType,
                        launchReturn ? null : CGWechatError.WechatLaunchMiniProgramFailed());
            }
        } catch (Exception e) {
            e.printStackTrace();
            CGError error = CGWechatError.WechatLaunchMiniProgramFailed();
            error.setExtra("[DDSdk Error]:launchMiniProgram CipherUtil.encryptAES: " + e.getMessage());
            LogUtil.terminal(LogUtil.LogType.e,
                    null,
                    LOG_TAG,
                    "[DDSdk Error] launchMiniProgram Exception: " + error.toJsonString());
            if (onLaunchMiniProgramCallback != null){
                onLaunchMiniProgramCallback.onLaunchMiniProgramResultCallback(businessType,error);
            }
        }

    }

    /**
     * Shared by launchMiniProgramConversation and openSDKWXLaunchMiniProgram: values is encrypted
     * into the content query of the configured path; only a failed send or an exception is
     * reported to the delegate, and a successful send produces no callback here.
     */
    private void launchToWeChat(String values) {
        String query = "";
        try {
            String content = EncryptionUtils.base64Encode(EncryptionUtils.encryptAES(values, wechatMiniProgramUserName));
            query = "?content=" + content;

            IWXAPI wxapi = WXAPIFactory.createWXAPI(ContextConstantUtils.getActiveContext(), null);
            wxapi.registerApp(APP_ID);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wechatMiniProgramUserName;
            // Unlike the business launch, the base path always gets the query, because values is a
            // JSON string and never empty.
            req.path = wechatMiniProgramPath + query;
            if ("RELEASE".equals(wechatMiniProgramType) || RuntimeConstantsUtils.isProduction()) {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            } else {
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
            }
            boolean launched = wxapi.sendReq(req);

            LogUtil.terminal(LogUtil.LogType.d,
                    LogUtil.NetLogType.rum,
                    LOG_TAG,
                    "[DDSdk Error]:openSDKWXLaunchMiniProgram isTurn: " + launched);

            if (delegate != null && !launched){
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(CGWechatError.WechatLaunchMiniProgramFailed());
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.e,
                    null,
                    LOG_TAG,
                    "[DDSdk Error]:openSDKWXLaunchMiniProgram CipherUtil.encryptAES: " + e.getMessage());
            if (delegate != null){
                CGError error = CGWechatError.WechatLaunchMiniProgramFailed();
                error.setExtra("[DDSdk Error]:openSDKWXLaunchMiniProgram CipherUtil.encryptAES: " + e.getMessage());
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(error);
            }
        }
    }

    /**
     * Builds the token request parameters: an inner map of device, SDK and game details serialized
     * as JSON text under sdk_data, plus top-level game_id, fpid, os, source and role_id, part of
     * which repeats inside sdk_data.
     */
    private HashMap<String, String> makeRequestData() {
        String fpid = ContextConstantUtils.getUserId();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();

        HashMap<String, String> map = new HashMap<>();
        map.put("sdk_distinct_id", DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext()));
        map.put("sdk_version", ContextConstantUtils.getSdkVersion());
        map.put("app_version", DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext())
                + "." + DeviceUtils.getGameVersionCode(ContextConstantUtils.getActiveContext()));
        map.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
        map.put("bi_app_id", CGBi.getAppTag());
        map.put("gameid", ContextConstantUtils.getGameId());
        map.put("source", "1");
        map.put("fpid", fpid);

        String roleId = userInfo.getGameUserId();
        // The role falls back to the user id, so an empty game user id with fpid 123 sends role_id
        // 123 in both layers.
        roleId = TextUtils.isEmpty(roleId)?fpid:roleId;

        map.put("role_id", roleId);
        map.put("os", DeviceUtils.getOsName());

        JSONObject data = new JSONObject(map);

        HashMap<String, String> result = new HashMap<>();
        result.put("game_id", ContextConstantUtils.getGameId());
        result.put("fpid", fpid);
        result.put("os", DeviceUtils.getOsName());
        result.put("source", "1");
        result.put("role_id", roleId);
        result.put("sdk_data", data.toString());

        return result;
    }

    /**
     * Steps run in order: BI trace, config check, URL build, login check, token request; only the
     * token response's success path goes on to launchToWeChat, and every failure goes to the
     * delegate's launch-failure callback.
     */
    @Override
    public void launchMiniProgramConversation() {
        traceVipCallEvent();

        if (!launchWechatMiniProgramEnable()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[DDSdk Error]:launchWechatMiniProgramEnable is false");
            if (delegate != null) {
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(CGWechatError.WechatLaunchMiniProgramConfigureError());
            }

            return;
        }

        String url = String.format("%s/%s", deleteStartOrEndBackSlashes(wechatMiniProgramUrlHost), deleteStartOrEndBackSlashes(wechatMiniProgramUrlPath));
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "url:" + url);

        // No user id means no login; this is reported as a configuration error with a not-login
        // note and no request is sent.
        if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            if (delegate != null) {
                CGError error = CGWechatError.WechatLaunchMiniProgramConfigureError();
                error.setExtra("[error] not login.");
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(error);
            }

            return;
        }

        HashMap<String, String> params = makeRequestData();
        JSONObject data = new JSONObject(params);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "params:" + data.toString());

        // The listener checks the response in order: null response, status missing or 0, status
        // other than 1, missing data object; only after all of these pass is the token used.
        CGJsonRequest request = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    if (delegate != null) {
                        CGError error = CGWechatError.WechatLaunchMiniProgramFailed();
                        error.setExtra("[error] response is null.");
                        delegate.onDDSDKWXLaunchXMiniProgramFailCallback(error);
                    }

                    return;
                }

                int status = response.optInt("status", 0);
                if (status == 0) {
                    if (delegate != null) {
                        CGError error = CGWechatError.WechatLaunchMiniProgramFailed();
                        error.setExtra("[error] parse response has not status key.");
                        delegate.onDDSDKWXLaunchXMiniProgramFailCallback(error);
                    }

                    return;
                }

                // Any status other than 1 is passed on as an unknown error carrying the server's
                // status and msg, with the whole response attached as extra.
                if (1 != status) {
                    if (delegate != null) {
                        CGError error = CGError.createUnKnowError(status, response.optString("msg", "Unknown"));
                        error.setExtra(response.toString());
                        delegate.onDDSDKWXLaunchXMiniProgramFailCallback(error);
                    }

                    return;
                }

                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj == null) {
                    if (delegate != null) {
                        CGError error = CGWechatError.WechatLaunchMiniProgramFailed();
                        error.setExtra("[error] data is null.");
                        delegate.onDDSDKWXLaunchXMiniProgramFailCallback(error);
                    }

                    return;
                }

                // A missing platform_token becomes an empty string and the launch still goes
                // ahead; the token and runtime environment form the JSON that gets encrypted.
                String token = dataObj.optString("platform_token", "");
                HashMap<String, String> map = new HashMap<>();
                map.put("token", token);
                map.put("environment", RuntimeConstantsUtils.getEnvironment());
                JSONObject tokenObj = new JSONObject(map);

                launchToWeChat(tokenObj.toString());
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (delegate != null) {
                    CGError cgError = CGWechatError.WechatLaunchMiniProgramFailed();
                    cgError.setExtra(error.toString());
                    delegate.onDDSDKWXLaunchXMiniProgramFailCallback(cgError);
                }
            }
        });

        // The signature is computed over the same params map sent in the request body, so the map
        // must not change after this point.
        request.setAuth(EncryptionUtils.makeSignatureV3(params));

        NetworkUtils.add(request);
    }

    /**
     * Uses only the base configuration check, so host and path are not needed; the value is passed
     * to the mini program as game_params inside the encrypted payload.
     */
    @Override
    public void openSDKWXLaunchMiniProgram(String value) {
        traceVipCallEvent();

        if (!ddOpenLaunchWechatMiniProgramEnable()) {
            LogUtil.terminal(LogUtil.LogType.d,
                    LogUtil.NetLogType.rum,
                    LOG_TAG,
                    "[DDSdk Error]:ddOpenLaunchWechatMiniProgramEnable is false");

            if (delegate != null){
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(CGWechatError.WechatLaunchMiniProgramConfigureError());
            }

            return;
        }
        // As in the business launch, the limit is 1024 UTF-16 chars; null passes and is turned
        // into an empty string below.
        if(value != null && value.length() > 1024){
            LogUtil.terminal(LogUtil.LogType.d,
                    LogUtil.NetLogType.rum,
                    LOG_TAG,
                    "[DDSdk Error]:openSDKWXLaunchMiniProgram Illegal parameter:" + value);

            if (delegate != null){
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(CGWechatError.WechatParamsExceedLimit());
            }
            return;
        }

        // The payload carries user, device, app-version, BI and environment fields; app_version
        // joins the version name and code with a dot, for example 1.2.3 and 45 give 1.2.3.45.
        JSONObject jsonObject = new JSONObject();
        try {
            String fpid = ContextConstantUtils.getUserId();
            jsonObject.put("fpid", fpid);
            jsonObject.put("sdk_distinct_id", DeviceUtils.getDistinctId(ContextConstantUtils.getActiveContext()));
            jsonObject.put("sdk_version", ContextConstantUtils.getSdkVersion());
            jsonObject.put("app_version", DeviceUtils.getGameVersionName(ContextConstantUtils.getActiveContext())
                    + "." + DeviceUtils.getGameVersionCode(ContextConstantUtils.getActiveContext()));

            jsonObject.put("bi_app_key", CGBi.getAppKey());
            jsonObject.put("bi_app_id", CGBi.getAppTag());
            jsonObject.put("bi_data_version", CGBi.getDataVersion());
            jsonObject.put("bi_serverurl", CGBi.getBiServerUrl());

            jsonObject.put("gameid", ContextConstantUtils.getGameId());
            jsonObject.put("os", DeviceUtils.getOsName());
            jsonObject.put("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            jsonObject.put("environment", RuntimeConstantsUtils.getEnvironment());

            // game_params is always present in the payload, empty when the caller passed null.
            if (value == null){
                value = "";
            }
            jsonObject.put("game_params", value);

            launchToWeChat(jsonObject.toString());

        }catch (JSONException e){
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d,
                    LogUtil.NetLogType.rum,
                    LOG_TAG,
                    "[DDSdk Error]:openSDKWXLaunchMiniProgram: " + e.getMessage());
            if (delegate != null){
                delegate.onDDSDKWXLaunchXMiniProgramFailCallback(CGWechatError.WechatLaunchMiniProgramFailed());
            }
        }

    }

    /**
     * Records a BI event on each call of either delegate-based launch method, before any check; a
     * reporting failure is only printed so it never stops the launch.
     */
    private void traceVipCallEvent(){
        try {
            JSONObject flagJsonObject = new JSONObject();
            flagJsonObject.put("source", "1");
            CGBi.getInstance().sdkInnerEventReport("cgsdk_vip_call_ddOpenSDKWXLaunchMiniProgram", BiSingleEventName.sdk_collection, flagJsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Checks that WeChat is installed and that the text fits the byte limit, then sends a text
     * message to the scene chosen by shareType; the final result arrives later through onResp.
     */
    @Override
    public void shareText(String message, CGWechatHelper.CGWXShareType shareType) {
        LogUtil.terminal(LogUtil.LogType.d,
                LogUtil.NetLogType.rum,
                LOG_TAG,
                SHARE_LOG_TAG + "share message. message:" + (message != null ? message : ""));

        if (!api.isWXAppInstalled()) {
            shareCallback(CGWechatError.WechatNotInstall());
            return;
        }

        // The limit is in UTF-8 bytes, so 4000 Chinese characters at 3 bytes each, 12,000 bytes,
        // are rejected even though they are under 10240 chars.
        if (isStringLengthGreaterThan(message,CONTENT_MAX_SIZE)){
            CGError error = CGError.CGParamsError;
            error.setExtra("content size bigger then 10KB!");
            shareCallback(error);
            return;
        }

        WXTextObject textObject = new WXTextObject();
        textObject.text = message;

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;

        // The text is also set as the description, so WeChat has a summary as well as the text
        // object.
        mediaMessage.description = message;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.scene = shareType.getType();
        req.message = mediaMessage;
        api.sendReq(req);
    }

    /**
     * A path starting with http: or https: is downloaded; anything else is read as a local file
     * after a storage permission check, must exist and decode as an image, and must fit
     * PICTURE_MAX_SIZE before sharePicture(Bitmap) sends it.
     */
    @Override
    public void sharePicture(String picPath, CGWechatHelper.CGWXShareType dest) {
        LogUtil.terminal(LogUtil.LogType.d,
                LogUtil.NetLogType.rum,
                LOG_TAG,
                SHARE_LOG_TAG + "share image. imagePath:" + (picPath != null ? picPath : ""));

        if (!api.isWXAppInstalled()) {
            shareCallback(CGWechatError.WechatNotInstall());
            return;
        }

        CGError error = CGError.CGParamsError;
        if (TextUtils.isEmpty(picPath)) {
            LogUtil.terminal(LogUtil.LogType.e,
                    LogUtil.NetLogType.rum,
                    LOG_TAG,
                    "error wechat sendPicture path is null");
            error.setExtra("error: picPath is null!");
            shareCallback(error);
            return;
        }

        if (!picPath.startsWith("http:") && !picPath.startsWith("https:")) {
            if (!checkStoragePermission()) {
                shareCallback(CGWechatError.WechatMissStoragePermission());
                LogUtil.terminal(LogUtil.LogType.e,
                        LogUtil.NetLogType.rum,
                        LOG_TAG,
                        "error wechat sendPicture path not exists");
                return;
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "error wechat iconImagePath：" + picPath);
            File pictureFile = new File(picPath);
            if (!pictureFile.exists()) {
                LogUtil.terminal(LogUtil.LogType.e,
                        LogUtil.NetLogType.rum,
                        LOG_TAG,
                        "error wechat sendPicture path not exists");
                error.setExtra("error wechat sendPicture path file not exists!");
                shareCallback(error);
                return;
            }

            Bitmap src = BitmapFactory.decodeFile(picPath);
            if (src == null) {
                error.setExtra("error wechat sendPicture path file is not a picture!");
                shareCallback(error);
                return;
            }
            // The check uses allocation bytes, so a 4000x3000 image at 4 bytes per pixel needs
            // 48,000,000 bytes and is rejected as over 26,214,400 bytes.
            if (isBitmapGreaterThan(src,PICTURE_MAX_SIZE)){
                error.setExtra("bitmap size bigger then 25MB");
                shareCallback(error);
                return;
            }
            sharePicture(src,dest);
        }
        else {
            // Max width and height of 0 ask Volley not to downscale, so the size check runs on the
            // image at full size.
            ImageRequest request = new ImageRequest(picPath, new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap response) {

                    if (response == null) {
                        LogUtil.terminal(LogUtil.LogType.e,
                                LogUtil.NetLogType.rum,
                                LOG_TAG,
                                "error wechat sendPicture path download fail!");
                        error.setExtra("error wechat sendPicture path download fail!");
                        shareCallback(error);
                        return;
                    }
                    if (isBitmapGreaterThan(response,PICTURE_MAX_SIZE)){
                        error.setExtra("bitmap size bigger then 25MB");
                        shareCallback(error);
                        return;
                    }
                    sharePicture(response,dest);
                }
            }, 0, 0, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    LogUtil.terminal(LogUtil.LogType.e,
                            LogUtil.NetLogType.rum,
                            LOG_TAG,
                            "sendPicture path download fail!,error:" + err.getMessage());
                    error.setExtra("Url Download fail!");
                    shareCallback(error);
                }
            });
            NetworkUtils.add(request);

        }
    }

    /**
     * Both the image object and the scaled thumbnail are made from picture before it is recycled,
     * since a recycled bitmap can no longer be read.
     */
    protected void sharePicture(Bitmap picture, CGWechatHelper.CGWXShareType dest) {

        WXImageObject imageObject = new WXImageObject(picture);

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imageObject;

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(picture, THUMB_SIZE, THUMB_SIZE, true);
        picture.recycle();

        int byteCount = thumbBitmap.getByteCount();
        // A 150x150 thumbnail at 4 bytes per pixel is 90,000 bytes, below 262,144, so this scaling
        // only runs for configs with more bytes per pixel than that budget allows.
        if (byteCount > THUMBMP_MAX_SIZE){
            double scaleFactor = Math.sqrt((byteCount * 1.0) / THUMBMP_MAX_SIZE);

            int newWidth = (int) (thumbBitmap.getWidth() / scaleFactor);
            int newHeight = (int) (thumbBitmap.getHeight() / scaleFactor);
            thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, newWidth, newHeight, true);

        }
        mediaMessage.thumbData = PhotoUtil.bmpToByteArray(thumbBitmap, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = mediaMessage;
        req.scene = dest.getType();
        api.sendReq(req);

    }

    /**
     * Sends a webpage message with the given thumbnail; if turning the thumbnail into bytes
     * throws, the share still goes out without one.
     */
    private void shareWebPageWithBitmap(Bitmap thumb,String webUrl,String title,String desc,CGWechatHelper.CGWXShareType dest){

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
        mediaMessage.title = title;
        mediaMessage.description = desc;

        try {
            mediaMessage.thumbData = PhotoUtil.bmpToByteArray(thumb,true);
        }catch (Exception e){
            e.printStackTrace();
        }


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = mediaMessage;
        req.scene = dest.getType();
        api.sendReq(req);

    }

    /**
     * Used when no image path is given: the app's ic_launcher drawable becomes the thumbnail, and
     * any failure in loading it leaves the share without a thumbnail.
     */
    protected void shareWebpage(String webUrl, String title, String desc, CGWechatHelper.CGWXShareType dest) {
        if (!api.isWXAppInstalled()) {
            shareCallback(CGWechatError.WechatNotInstall());
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webUrl;
        WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
        mediaMessage.title = title;
        mediaMessage.description = desc;

        try {
            int icLauncherId = ResourceUtils.getDrawableId(ContextConstantUtils.getActiveContext(),"ic_launcher");
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "icLauncherId:" + icLauncherId);
            Bitmap launcherIcon = BitmapFactory.decodeResource(ContextConstantUtils.getActiveContext().getResources(),icLauncherId);
            mediaMessage.thumbData = PhotoUtil.bmpToByteArray(launcherIcon,true);
        }catch (Exception e){
            e.printStackTrace();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = mediaMessage;
        req.scene = dest.getType();
        api.sendReq(req);

    }

    /**
     * Checks URL, title and description byte limits in that order and reports the first one
     * exceeded; then the thumbnail comes from a local file, a download, or the launcher icon when
     * imgPath is empty.
     */
    @Override
    public void shareWebpage(String webUrl, String title, String desc, String imgPath, CGWechatHelper.CGWXShareType dest) {
        LogUtil.terminal(LogUtil.LogType.d,
                LogUtil.NetLogType.rum,
                LOG_TAG,
                SHARE_LOG_TAG + String.format("share webpage. imagePath:%s,web url:%s,title:%s,desc:%s,share type:%s"
                ,imgPath != null ? imgPath : ""
                        ,webUrl != null ? webUrl : ""
                        ,title != null ? title : ""
                        ,desc != null ? desc : ""
                        ,dest.name()));

        if (!api.isWXAppInstalled()) {
            shareCallback(CGWechatError.WechatNotInstall());
            return;
        }

        CGError error = CGError.CGParamsError;

        if (isStringLengthGreaterThan(webUrl,URL_MAX_SIZE)){
            error.setExtra("URL length bigger then 10KB!");
            shareCallback(error);
            return;
        }

        if (isStringLengthGreaterThan(title,TITLE_MAX_SIZE)){
            error.setExtra("title size bigger then 512 bytes!");
            shareCallback(error);
            return;
        }

        if (isStringLengthGreaterThan(desc,DESCRIPTION_MAX_SIZE)){
            error.setExtra("description size bigger then 1KB!");
            shareCallback(error);
            return;
        }

        if (!TextUtils.isEmpty(imgPath)) {
            if (!imgPath.startsWith("http:") && !imgPath.startsWith("https:")) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "error wechat iconImagePath：" + imgPath);
                if (!checkStoragePermission()) {
                    shareCallback(CGWechatError.WechatMissStoragePermission());
                    return;
                }
                File pictureFile = new File(imgPath);
                if (!pictureFile.exists()) {
                    LogUtil.terminal(LogUtil.LogType.e,
                            LogUtil.NetLogType.rum,
                            LOG_TAG,
                            "error wechat sendPicture path not exists");
                    error.setExtra("error wechat sendPicture path file not exists!");
                    shareCallback(error);
                    return;
                }
                Bitmap src = BitmapFactory.decodeFile(imgPath);
                if (src == null) {
                    error.setExtra("error wechat sendPicture path file is not a picture!");
                    shareCallback(error);
                    return;
                }
                int byteCount = src.getByteCount();
                // Example: a 1000x800 bitmap at 4 bytes per pixel is 3,200,000 bytes; the factor
                // is sqrt(3,200,000 / 262,144), about 3.494, giving 286x228, which is 260,832
                // bytes.
                if (byteCount > THUMBMP_MAX_SIZE) {
                    double scaleFactor = Math.sqrt((byteCount * 1.0) / THUMBMP_MAX_SIZE);

                    int newWidth = (int) (src.getWidth() / scaleFactor);
                    int newHeight = (int) (src.getHeight() / scaleFactor);
                    src = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
                }
                // Rechecked against the same limit using the allocation size, which can be larger
                // than getByteCount, so a bitmap that passed the scaling step may still be
                // rejected here.
                if (isBitmapGreaterThan(src, THUMBMP_MAX_SIZE)) {
                    error.setExtra("bitmap size bigger then 32kb");
                    shareCallback(error);
                    return;
                }
                shareWebPageWithBitmap(src, webUrl, title, desc, dest);
            } else {
                ImageRequest request = new ImageRequest(imgPath, new Response.Listener<Bitmap>() {

                    @Override
                    public void onResponse(Bitmap response) {

                        if (response == null) {
                            LogUtil.terminal(LogUtil.LogType.d,
                                    null,
                                    LOG_TAG,
                                    "error wechat sendPicture path not exists,null==response");
                            error.setExtra("error Url download fail!");
                            shareCallback(error);
                            return;
                        }
                        int byteCount = response.getByteCount();
                        // Same square-root scaling as the local branch, applied to the downloaded
                        // bitmap before the size recheck.
                        if (byteCount > THUMBMP_MAX_SIZE){
                            double scaleFactor = Math.sqrt((byteCount * 1.0) / THUMBMP_MAX_SIZE);

                            int newWidth = (int) (response.getWidth() / scaleFactor);
                            int newHeight = (int) (response.getHeight() / scaleFactor);
                            response = Bitmap.createScaledBitmap(response, newWidth, newHeight, true);
                        }
                        if (isBitmapGreaterThan(response, THUMBMP_MAX_SIZE)) {
                            error.setExtra("bitmap size bigger then 32kb");
                            shareCallback(error);
                            return;
                        }
                        shareWebPageWithBitmap(response, webUrl, title, desc, dest);

                    }
                }, 0, 0, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        LogUtil.terminal(LogUtil.LogType.d,
                                null,
                                LOG_TAG,
                                "error wechat sendPicture path not exists,error:" + err.getMessage());
                        error.setExtra(err.getMessage());
                        shareCallback(error);
                    }
                });
                NetworkUtils.add(request);
            }
        }
        else {
            shareWebpage(webUrl, title, desc, dest);
        }
    }

    /**
     * Unlike the other shares, this one checks api for null, so it reports not installed instead
     * of failing when initialize has not run.
     */
    @Override
    public void shareWithMiniProgram(CGShareMiniProgramParams params) {
        if (api == null || !api.isWXAppInstalled()){
            shareCallback(CGWechatError.WechatNotInstall());
            return;
        }
        // Without a configured mini game user name the share cannot target anything, so it is
        // rejected as unconfigured before the params are checked.
        if (TextUtils.isEmpty(shareMiniGameUserName)) {
            shareCallback(CGError.CGUnConfiguredFPCS);
            return;
        }

        // Both the HD image path and webpageUrl are required; null params or either field empty
        // gives a params error.
        if (params == null || TextUtils.isEmpty(params.hdImagePath) || TextUtils.isEmpty(params.webpageUrl)){
            shareCallback(CGError.CGParamsError);
            return;
        }
        if (isStringLengthGreaterThan(params.webpageUrl, CONTENT_MAX_SIZE)) {
            CGError error = CGError.CGParamsError;
            error.setExtra("webpageUrl size bigger then 10KB!");
            shareCallback(error);
            return;
        }

        final WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = params.webpageUrl;

        miniProgram.miniprogramType = params.MiniProgramType.getStatus();
        miniProgram.userName = shareMiniGameUserName;
        // The payload is appended as a query string to the mini game root; a null payload adds
        // nothing.
        miniProgram.path = "?" + (params.payload == null ? "" : params.payload);

        final WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = params.title;
        msg.description = params.desc;

        // The thumbnail must compress to at most IMAGE_MAX_SIZE bytes; the message is sent from
        // the callback, always to the chat-session scene whatever share type the caller uses
        // elsewhere.
        checkIconImage(params.hdImagePath, IMAGE_MAX_SIZE, new DownloadCallback() {
            @Override
            public void downloadCallback(byte[] byteArray, CGError error) {
                if (error == null) {
                    msg.thumbData = byteArray;
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("miniProgram");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;

                    // Only a failed send is reported here; a sent request gets its result later
                    // through onResp.
                    if (!api.sendReq(req)) {
                        shareCallback(CGWechatError.shareMiniGameFailed());
                    }
                } else {
                    shareCallback(error);
                }


            }
        });
    }

    /**
     * Each call passes exactly one non-null value: the compressed bytes on success or an error on
     * failure.
     */
    private interface DownloadCallback {
        void downloadCallback(byte[] byteArray, CGError error);
    }

    /**
     * Loads the image from a local path or an http(s) URL, converts it with
     * PhotoUtil.bmpToByteArray, and rejects results longer than sceneMaxSize; with a null callback
     * nothing is loaded at all.
     */
    private void checkIconImage(String imagePath, long sceneMaxSize, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }
        if (!imagePath.startsWith("http:") && !imagePath.startsWith("https:")) {
            File pictureFile = new File(imagePath);
            if (!pictureFile.exists()) {
                LogUtil.terminal(LogUtil.LogType.e,
                        LogUtil.NetLogType.rum,
                        LOG_TAG,
                        "error wechat sendPicture path not exists");
                CGError error = CGWechatError.shareMiniGameImageError();
                error.setExtra("文件不存在");
                callback.downloadCallback(null, error);
                return;
            }
            Bitmap src = BitmapFactory.decodeFile(imagePath);
            if (src == null) {
                callback.downloadCallback(null, CGWechatError.shareMiniGameImageError());
                return;
            }
            byte[] byteArray = PhotoUtil.bmpToByteArray(src, true);
            // The limit applies to the converted bytes, so a picture whose encoding is 200,000
            // bytes fails against 131,072 even if its pixel size is small.
            if (byteArray.length > sceneMaxSize) {
                LogUtil.terminal(LogUtil.LogType.d,
                        null,
                        LOG_TAG,
                        "error wechat sendPicture path not exists,null==response");
                callback.downloadCallback(null, CGWechatError.shareMiniGameImageError());
                return;
            }
            callback.downloadCallback(byteArray, null);
        } else {
            ImageRequest request = new ImageRequest(imagePath, new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap response) {

                    if (response == null) {
                        LogUtil.terminal(LogUtil.LogType.e,
                                null,
                                LOG_TAG,
                                "error wechat sendPicture path not exists,null==response");
                        // Download failures, a null response or a Volley error, are reported with
                        // the account-server connection error carrying a message, not the image
                        // error used for size or decode problems.
                        CGError error = CGError.FailedToConnectToAccountServer;
                        error.setExtra(" picture url download fail!");
                        callback.downloadCallback(null, error);
                        return;
                    }

                    // Conversion of the downloaded bitmap is wrapped so that any exception still
                    // ends in one error callback instead of escaping the Volley listener.
                    try {
                        byte[] bitmapdata = PhotoUtil.bmpToByteArray(response, true);
                        if (bitmapdata.length > sceneMaxSize) {
                            LogUtil.terminal(LogUtil.LogType.e,
                                    null,
                                    LOG_TAG,
                                    "picture is too large");
                            callback.downloadCallback(null, CGWechatError.shareMiniGameImageError());
                            return;
                        }

                        callback.downloadCallback(bitmapdata, null);
                    } catch (Exception e) {
                        LogUtil.terminal(LogUtil.LogType.e,
                                null,
                                LOG_TAG,
                                "picture parse error:" + e.getMessage());
                        CGError error = CGWechatError.shareMiniGameImageError();
                        error.setExtra(" picture url download fail!" + e.getMessage());
                        callback.downloadCallback(null, error);
                    }
                }

            }, 0, 0, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    LogUtil.terminal(LogUtil.LogType.e,
                            LogUtil.NetLogType.rum,
                            LOG_TAG,
                            "error wechat sendPicture path not exists,error:" + err.getMessage());
                    CGError error = CGError.FailedToConnectToAccountServer;
                    error.setExtra(err.getMessage());
                    callback.downloadCallback(null, error);
                }
            });
            NetworkUtils.add(request);

        }
    }

    /**
     * Same flow as the webpage share, except that a thumbnail path is required and no URL length
     * check is made; the thumbnail is scaled to the 262,144-byte budget before shareVideo(Bitmap)
     * sends it.
     */
    @Override
    public void shareVideo(String videoUrl, String title, String desc, String imgPath, CGWechatHelper.CGWXShareType dest) {
        LogUtil.terminal(LogUtil.LogType.d,
                LogUtil.NetLogType.rum,
                LOG_TAG,
                SHARE_LOG_TAG + String.format("share video. imagePath:%s,video Url:%s,title:%s,desc:%s,share type:%s"
                        ,imgPath != null ? imgPath : ""
                        ,videoUrl != null ? videoUrl : ""
                        ,title != null ? title : ""
                        ,desc != null ? desc : ""
                        ,dest.name()));

        if (!api.isWXAppInstalled()) {
            shareCallback(CGWechatError.WechatNotInstall());
            return;
        }

        CGError error = CGError.CGParamsError;

        if (TextUtils.isEmpty(imgPath)) {
            error.setExtra("iconImagePath is null !");
            shareCallback(error);
            return;
        }

        if (isStringLengthGreaterThan(title,TITLE_MAX_SIZE)){
            error.setExtra("title size bigger then 512 bytes!");
            shareCallback(error);
            return;
        }

        if (isStringLengthGreaterThan(desc,DESCRIPTION_MAX_SIZE)){
            error.setExtra("description size bigger then 1KB!");
            shareCallback(error);
            return;
        }

        if (!imgPath.startsWith("http:") && !imgPath.startsWith("https:")) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "error wechat iconImagePath：" + imgPath);
            if (!checkStoragePermission()) {
                shareCallback(CGWechatError.WechatMissStoragePermission());
                return;
            }
            File pictureFile = new File(imgPath);
            if (!pictureFile.exists()) {
                LogUtil.terminal(LogUtil.LogType.e,
                        LogUtil.NetLogType.rum,
                        LOG_TAG,
                        "error wechat sendPicture path not exists");
                error.setExtra("error wechat sendPicture path file not exists");
                shareCallback(error);
                return;
            }

            Bitmap src = BitmapFactory.decodeFile(imgPath);
            if (src == null) {
                error.setExtra("error wechat sendPicture path file is not a picture");
                shareCallback(error);
                return;
            }
            int byteCount = src.getByteCount();
            // Same square-root downscale as in shareWebpage: the factor sqrt(bytes / 262,144)
            // divides each side, so the pixel bytes fall to about the budget.
            if (byteCount > THUMBMP_MAX_SIZE){
                double scaleFactor = Math.sqrt((byteCount * 1.0) / THUMBMP_MAX_SIZE);

                int newWidth = (int) (src.getWidth() / scaleFactor);
                int newHeight = (int) (src.getHeight() / scaleFactor);
                src = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
            }
            if (isBitmapGreaterThan(src,THUMBMP_MAX_SIZE)){
                error.setExtra("bitmap size bigger then 32kb");
                shareCallback(error);
                return;
            }
            shareVideo(videoUrl,src,title,desc,dest);
        }
        else {
            ImageRequest request = new ImageRequest(imgPath, new Response.Listener<Bitmap>() {

                @Override
                public void onResponse(Bitmap response) {

                    if (response == null) {
                        LogUtil.terminal(LogUtil.LogType.d,
                                null,
                                LOG_TAG,
                                "error wechat sendPicture path not exists,null==response");
                        error.setExtra(" picture url download fail!");
                        shareCallback(error);
                        return;
                    }
                    int byteCount = response.getByteCount();
                    if (byteCount > THUMBMP_MAX_SIZE){
                        double scaleFactor = Math.sqrt((byteCount * 1.0) / THUMBMP_MAX_SIZE);

                        int newWidth = (int) (response.getWidth() / scaleFactor);
                        int newHeight = (int) (response.getHeight() / scaleFactor);
                        response = Bitmap.createScaledBitmap(response, newWidth, newHeight, true);
                    }

                    if (isBitmapGreaterThan(response,THUMBMP_MAX_SIZE)){
                        error.setExtra("bitmap size bigger then 32kb");
                        shareCallback(error);
                        return;
                    }
                    shareVideo(videoUrl,response,title,desc,dest);

                }
            }, 0, 0, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    LogUtil.terminal(LogUtil.LogType.e,
                            LogUtil.NetLogType.rum,
                            LOG_TAG,
                            "error wechat sendPicture path not exists,error:" + err.getMessage());
                    error.setExtra(err.getMessage());
                    shareCallback(error);
                }
            });
            NetworkUtils.add(request);
        }
    }

    /**
     * Sends a video message with the given URL; a thumbnail that fails to convert is left out and
     * the share still goes ahead.
     */
    protected void shareVideo(String videoUrl,Bitmap thumb,String title,String desc,CGWechatHelper.CGWXShareType dest){
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;

        WXMediaMessage mediaMessage = new WXMediaMessage(video);
        mediaMessage.title = title;
        mediaMessage.description = desc;

        try {
            mediaMessage.thumbData = PhotoUtil.bmpToByteArray(thumb,true);
        }catch (Exception e){
            e.printStackTrace();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("video");
        req.message = mediaMessage;
        req.scene = dest.getType();
        api.sendReq(req);
    }

    /**
     * Has no effect in this presenter.
     */
    @Override
    public void logout() {
    }


    /**
     * Tags a request with its kind and the current time in milliseconds, such as text followed by
     * the digits; two calls of one kind in the same millisecond produce the same id.
     */
    private String buildTransaction(String type){
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Posts delivery to the UI thread and reads delegate only when the Runnable runs, so the
     * delegate current at that moment is used; a null delegate drops the result.
     */
    private void shareCallback(final CGError error) {
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                } else {
                    if (error != null) {
                        LogUtil.terminal(LogUtil.LogType.e,
                                LogUtil.NetLogType.rum,
                                LOG_TAG,
                                "shareCallback,error:" + error.toJsonString());
                        delegate.onShareError(error);
                    } else {
                        LogUtil.terminal(LogUtil.LogType.d,
                                LogUtil.NetLogType.rum,
                                LOG_TAG,
                                "shareCallback,success");
                        delegate.onShareSuccess();
                    }
                }
            }
        });
    }

    /**
     * Null counts as within the limit; otherwise UTF-8 bytes are counted, so é counts as 2 and a
     * Chinese character as 3. UTF-8 is always supported by Java, so the catch does not fire in
     * practice.
     */
    public static boolean isStringLengthGreaterThan(String str ,int maxBytes) {
        if (str == null) {
            return false;
        }
        try {
            int len = str.getBytes("UTF-8").length;
            return len > maxBytes;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * On API 33 and above the check is skipped and true is returned; below that,
     * READ_EXTERNAL_STORAGE must be granted to the current activity.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return PermissionUtil.checkPermission(ContextConstantUtils.getCurrentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Compares getAllocationByteCount, which can exceed the pixel bytes of a reused or rescaled
     * bitmap, against the limit, logging the size either way.
     */
    private boolean isBitmapGreaterThan(Bitmap bitmap,int byteCount) {
        int bitmapSize = bitmap.getAllocationByteCount();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "bitmap size：" + bitmapSize);
        if (bitmapSize > byteCount) {
            LogUtil.terminal(LogUtil.LogType.d,
                    null,
                    LOG_TAG,
                    "error wechat sendPicture bitmap size bigger then "+ byteCount + "bytes");
            return true;
        }
        return false;
    }

    /**
     * Strips leading and trailing forward slashes, any number of them, so //api/v1/ becomes
     * api/v1; inner slashes are kept.
     */
    private String deleteStartOrEndBackSlashes(String url) {
        String regex = "^/+";

        Matcher matcher = Pattern.compile(regex).matcher(url);

        if (matcher.find()) {
            url = url.substring(matcher.end());
        }

        matcher = Pattern.compile("/+$").matcher(url);
        if (matcher.find()) {
            url = url.substring(0, matcher.start());
        }
        return url;
    }

}
