/*
 * Runs the China-region account flow for a game. It reads a JSON flag object into static and
 * instance settings, and it starts login, bind, logout, password and mobile-link requests. Each
 * outcome goes either to the windows managed by WindowManagerCN or to the game's
 * CGAccount.Delegate. Every caller shares one lazily created instance, some static state
 * (delegate, job queue, media-mode switch, agreement texts) and the CGSessionCN singleton that
 * holds the current user. setDelegate must come before openSession or login, because openSession
 * returns early without a delegate. After a login, updateSocialInfo refreshes bound-account data
 * and passes it to anti-addiction checks, account-removal status and the optional account-info
 * callback.
 */
package com.caltanix.sdk.account.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGAccountUrlManager;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.ageinfo.CGAccountAgeManager;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.cn.AntiAddiction.AntiAddictionVerification;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.account.cn.Utils.ConstantUtils;
import com.caltanix.sdk.account.cn.Utils.DialogId;
import com.caltanix.sdk.account.cn.bean.AntiAddictionVerificationBean;
import com.caltanix.sdk.account.cn.media.CGCnMediaAccountManager;
import com.caltanix.sdk.account.cn.view.BindMobileDialog;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.account.cn.views.WindowId;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.events.BiKpiLoginEvent;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.internal.JobQueue;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;
import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.view.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAccountCN {

    private static final String LOG_TAG = "CGAccountCN";
    /**
     * Flag key whose value, when present, replaces the default ID card regex in initialize.
     */
    private static final String IDCARD_PATTERN_TAG = "idcard_pattern_tag";
    /**
     * Flag key for the mobile number regex. The value is kept in mobilePattern and is also handed
     * to CGMobileLoginCN.
     */
    private static String MOBILE_PATTERN_TAG = "mobile_partten_tag";

    public static long ANTIADDICTION_HEART_BEAT_DEFAULT = 300000; // 5 минут

    /**
     * Built once by getInstance and shared by every caller.
     */
    private static CGAccountCN instance;
    /**
     * This field is static, so setDelegate called through any instance replaces the delegate that
     * every callback below uses, including those in the anonymous listeners.
     */
    private static CGAccount.Delegate delegate;
    private static CGSessionCN sessionCN;
    private static Set<CGAccountType> availableAccountTypes;
    private static Dialog guestAlertDialog;
    /**
     * Holds delegate notifications that are deferred while the user center is open.
     * onBindAccountSuccess and onBindAccountError clear it before adding one job, so this class
     * keeps at most one pending job, and runJobsInQueue drains it.
     */
    private static final JobQueue jobQueue = new JobQueue();

    // 是否显示 logo
    public static boolean enableShowLogo = true;
    // 是否显示关闭按钮
    public static boolean enableShowClose = false;

    /**
     * Format for the social icon drawable in showLoginWelcome. %s receives the lowercased account
     * type name, so WeChat gives btn_wechat_1_normal.
     */
    private static String welcome_ui_icon_template = "btn_%s_1_normal";
    /**
     * Greeting put into the welcome text when a social session has no display name.
     */
    private static String welcome_ui_tips = "尊敬的玩家";

    /**
     * Static, so the callback set through any instance is the one updateSocialInfo calls after a
     * successful account info fetch.
     */
    private static CGAccount.AccountInfoCallback mCallback;

    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback) {
        mCallback = callback;
    }

    /**
     * The default accepts 15 digits, or 17 digits followed by a digit, X or x. For example,
     * 12345678901234567X matches and a 16-digit string does not. initialize may replace it, and
     * getIdcardPattern exposes it.
     */
    private String idcardPattern = "^(?:\\d{15}|\\d{17}[\\dXx])$";
    private boolean enableWelcomeMessage = true;
    private boolean enableForceBinding = false;
    /**
     * The int product 259,200,000 is below the int limit, so it stays exact before widening to
     * long. initialize replaces it with force_binding_after_seconds × 1000 when force binding is
     * configured.
     */
    private long forceBindingAfterMillis = 3 * 24 * 60 * 60 * 1000; // 3 Days
    /**
     * 86,400,000 ms. initialize replaces it only with a positive guest_free_time, which is taken
     * as milliseconds because getGuestFreeTime returns it unchanged.
     */
    private long guestFreeTime = 24 * 60 * 60 * 1000; // Default 1 day

    /**
     * These user center switches keep the values shown unless initialize finds the matching flag
     * key. The windows read them through the getters near the end of the class.
     */
    private boolean enableBindAccountInUserCenter = true;
    private boolean enableSwitchAccountInUserCenter = true;
    private boolean enableLogoutInUserCenter = true;
    private boolean enableSwitchToBoundAccount = true;
    private boolean enableChangePassword = true;
    private boolean enableFanpage = false;
    private String fanpageUrl;
    private boolean enableCheckSession = true;
    private boolean enableShowIdCard = true;
    private boolean enableShowGuestLimit = true;
    private boolean missCloseBtInIdCard = false;
    /**
     * Set from usercenter_hide_fpid on every initialize. It becomes false when the key is absent,
     * which overrides the initial true.
     */
    private boolean hideUidLayout = true;

    /**
     * Bound non-mobile platform ids such as wx:abc. parseAccountInfo rebuilds the list from each
     * account info response, and getPlatformIds hands out this same list.
     */
    private List<String> platformIds = new ArrayList<String>();
    /**
     * Type prefixes of platformIds in the same order, for example wx for wx:abc. They are passed
     * to CGDataControl.setSocialBindList.
     */
    private List<String> bindTypeList = new ArrayList<String>();

    /**
     * Null until initialize sees enable_check_session true together with a
     * check_session_user_list. Each such call appends its entries.
     */
    private ArrayList<String> checkSessionUserList;
    /**
     * Used only as the starting capacity of checkSessionUserList.
     */
    private static int MAX_CHECK_SESSION_USER_LIST_COUNT = 20;

    /**
     * The last raw get_account_info response, stored by bindSocialInfo and getAccountInfo. It
     * starts as an empty object.
     */
    public JSONObject bindInfo = new JSONObject();

    /**
     * onStart creates this only when it is null, and onDestroy sets it back to null so the next
     * onStart creates and registers a new one.
     */
    private NetBroadcastReceiver netReceiver; // 监听网络状态
    private IntentFilter netFilter;
    /**
     * Set when a bindSocialInfo request fails. NetBroadcastReceiver reads it on a connectivity
     * broadcast, calls updateSocialInfo once and clears it.
     */
    private boolean isRequestFailed; // 网络请求失败 标志位

    /**
     * Null unless initialize receives idcard_verify_hint_content.
     */
    private String mIdcardHint; // 绑定/修改身份证的文案

    // 手机号校验规则
    private String mobilePattern = "";

    /**
     * Set from enable_user_online_monitor. When true, onLoginSuccess starts online monitoring for
     * non-media logins.
     */
    private boolean mEnableUserOnlineMonitor = false;

    /**
     * Created on first use by setAccountDeletionCNInterface and reused for every later
     * registration with CGRemoveAccountManager.
     */
    private CGAccountRemovalCNInterface presenter;

    /**
     * HTML confirmation texts for the three under-age bands. initialize replaces each one only
     * with a non-empty tips_ageN_html value or, failing that, a non-empty tips_ageN value.
     */
    public static String tips_age8 = "<font color=#1a1a1a>系统识别你的真实信息未满8岁，根据国家相关规定，</font><font color=#06ae56>你仅可在周五、周六、周日和法定节假日每晚8点至9点</font><font color=#1a1a1a>登录游戏，且</font><font color=#06ae56>在游戏中不可充值</font><font color=#1a1a1a>，你确定以此信息进行实名验证吗？</font>";
    public static String tips_age16 = "<font color=#1a1a1a>系统识别你的真实信息未满16岁，根据国家相关规定，</font><font color=#06ae56>你仅可在周五、周六、周日和法定节假日每晚8点至9点</font><font color=#1a1a1a>登录游戏，且</font><font color=#06ae56>单次充值不得超过50元人民币，每月累计充值金额不得超过200元人民币</font><font color=#1a1a1a>，你确定以此信息进行实名验证吗？</font>";
    public static String tips_age18 = "<font color=#1a1a1a>系统识别你的真实信息未满18岁，根据国家相关规定，</font><font color=#06ae56>你仅可在周五、周六、周日和法定节假日每晚8点至9点</font><font color=#1a1a1a>登录游戏，且</font><font color=#06ae56>单次充值不得超过100元人民币，每月累计充值金额不得超过400元人民币</font><font color=#1a1a1a>，你确定以此信息进行实名验证吗？</font>";

    /**
     * Set from enable_account_deletion on every initialize. optBoolean gives false when the key is
     * absent.
     */
    public boolean enableAccountDeletion = false; // 账号注销功能
    /**
     * The fpid captured just before a bind-or-login attempt. The result callback compares it with
     * the returned session: the same fpid means a bind, a different fpid means a move to another
     * account.
     */
    private static String oldfpid = ""; // 绑定或登录前的旧fpid

    /**
     * Default terms and privacy addresses. initialize swaps in non-empty values from
     * user_privacy_policy when that block's enable field is true.
     */
    public static String ACCOUNT_USER_SERVER_PROTOCOL_URL = "https://www.publisher.example/terms-of-service";

    public static String ACCOUNT_USER_PRIVACY_PROTOCOL_URL = "https://www.publisher.example/privacy-policy";

    /**
     * Copied from ContextConstantUtils.IS_MEDIA_CN in initialize. When true, login, logout and
     * login results go through CGCnMediaAccountManager.
     */
    private static boolean isCnMedia = false;

    /**
     * Texts for the account deletion screens, empty until account_deletion_text supplies them.
     * optString turns a missing field into an empty string.
     */
    public static String AGREEMENT_OF_ACCOUNT_DELETION = "";
    public static String CONDITION_OF_ACCOUNT_DELETION = "";
    public static String ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION = "";

    public interface CallbackHandler {
        void callbackHandler(CGError error);
    }

    /**
     * Result callback for getAccountInfo. It receives either data with a null error, or null data
     * with the error.
     */
    public interface CommonCallBack {
        void commonCallBack(JSONObject object, CGError error);
    }

    /**
     * Creates the instance on first use. The second check inside the class lock stops two threads
     * racing on the first call from both constructing one.
     */
    public static CGAccountCN getInstance() {
        if(instance == null) {
            synchronized (CGAccountCN.class){
                if(instance == null){
                    instance = new CGAccountCN();
                }
            }
        }
        return instance;
    }

    /**
     * Applies the flags in a fixed order. Keys are tested with has() or read with opt*, so missing
     * keys keep their defaults. However, getBoolean, getLong, getInt, getString and getJSONArray
     * throw JSONException on a wrong-typed value, which leaves initialize and skips every later
     * setting.
     */
    public void initialize(JSONObject flags) throws Exception {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("DDLoginLib start")
                .build());

        // Read first because the media branch at the end of this method and later login calls
        // depend on it.
        isCnMedia = ContextConstantUtils.IS_MEDIA_CN;

        CGMobileLoginCN.setAppInfo(ContextConstantUtils.getGameId(), ContextConstantUtils.getGameKey());

        // Debug mode is on only when the runtime environment string is exactly sandbox.
        CGMobileLoginCN.setDebug(RuntimeConstantsUtils.getEnvironment().equals("sandbox"));

        // The same pattern is stored for getMobilePattern and passed to the mobile login library.
        if (flags.has(MOBILE_PATTERN_TAG)){
            mobilePattern = flags.get(MOBILE_PATTERN_TAG).toString();
            CGMobileLoginCN.setMobileNumberPattern(flags.getString(MOBILE_PATTERN_TAG));
        }

        if (flags.has(IDCARD_PATTERN_TAG)) {
            idcardPattern = flags.get(IDCARD_PATTERN_TAG).toString();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("idcardPattern :" + idcardPattern)
                    .build());
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("DDLoginLib end")
                .build());



        // The anti-addiction module receives the whole flag object and reads its settings from the
        // same JSON.
        AntiAddictionVerification.getInstance().setConfig(flags);

        if(flags.has("show_logo")) {
            enableShowLogo = flags.getBoolean("show_logo");
        }

        if(flags.has("show_close")) {
            enableShowClose = flags.getBoolean("show_close");
        }

        if(flags.has("enable_user_online_monitor")) {
            mEnableUserOnlineMonitor = flags.getBoolean("enable_user_online_monitor");
        }

        CGWebShopManager.getInstance().setPayloadConfig(flags, CGBuildShortLinkType.CGBuildShortLinkTypeWebShopCN);

        String uniqueMobilePassportServiceDomain = null;

        // The optional balancer config sets domain and methods_list independently. An empty or
        // missing methods_list is not passed on.
        if (flags.has("mobile_passport_service_balancer")) {
            JSONObject passportConfig =  flags.getJSONObject("mobile_passport_service_balancer");

            if(passportConfig.has("domain")) {
                uniqueMobilePassportServiceDomain = passportConfig.optString("domain", "");
                CGAccountUrlManager.setMobilePassportServiceBalancerDomain(uniqueMobilePassportServiceDomain);
            }
            if(passportConfig.has("methods_list")) {
                JSONArray methodsArray = passportConfig.optJSONArray("methods_list");
                if(methodsArray != null && methodsArray.length() > 0) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < methodsArray.length(); i++) {
                        list.add(methodsArray.getString(i));
                    }

                    CGAccountUrlManager.setMobilePassportServiceBalancerMethodList(list);
                }
            }
        }

        // Each of these stored values is either saved or wiped, so a key left out of a later
        // configuration leaves no old stored value behind.
        if (flags.has("caltanix_id_alias")) {
            String caltanixIDAlias = flags.getString("caltanix_id_alias");
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "caltanix_id_alias", caltanixIDAlias);
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "caltanix_id_alias");
        }

        if (flags.has("idcard_verify_hint_content")) {
            mIdcardHint = flags.getString("idcard_verify_hint_content");
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("idcard_verify_hint_content: " + mIdcardHint)
                .build());

        if (flags.has("is_idcard_verify_use_pay_service")) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "is_idcard_verify_use_pay_service", flags.getBoolean("is_idcard_verify_use_pay_service"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "is_idcard_verify_use_pay_service");
        }

        // register reads this back, with a default of 1 when it was wiped here.
        if (flags.has("email_register_verify_type")) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "email_register_verify_type", flags.getInt("email_register_verify_type"));
        } else {
            LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "email_register_verify_type");
        }

        if (flags.has("account_deletion_text")) {
            JSONObject accountDeletionText = flags.optJSONObject("account_deletion_text");
            if (accountDeletionText != null) {
                AGREEMENT_OF_ACCOUNT_DELETION = accountDeletionText.optString("agreement_of_account_deletion");
                CONDITION_OF_ACCOUNT_DELETION = accountDeletionText.optString("condition_of_account_deletion");
                ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION = accountDeletionText.optString("entire_agreement_of_account_deletion");
            }
        }

        enableAccountDeletion = flags.optBoolean("enable_account_deletion");


        String originPassPortEndpoint = null;

        // An explicit endpoint takes priority. The domain list below seeds the endpoint only when
        // this value is empty.
        if (flags.has("passport_client_api_endpoint")) {
            originPassPortEndpoint = flags.getString("passport_client_api_endpoint");
            if (!TextUtils.isEmpty(originPassPortEndpoint) ) {
                RuntimeConstantsUtils.setChinaPassportEndpoint(originPassPortEndpoint);
            }
        }

        // The first domain seeds the endpoint, then the connectivity checker tests the whole list.
        // Its callback overwrites the endpoint with any non-empty endpoint it reports, even one
        // set from passport_client_api_endpoint, and on error it only logs. An empty list
        // registers nothing.
        if (flags.has("mobile_domain_list")) {
            JSONArray domainListArray = flags.getJSONArray("mobile_domain_list");

            List<String> list = new ArrayList<String>();
            for (int i = 0; i < domainListArray.length(); i++) {
                list.add(domainListArray.getString(i));
            }

            if (list.size() > 0) {

                if(TextUtils.isEmpty(originPassPortEndpoint)) {
                    RuntimeConstantsUtils.setChinaPassportEndpoint(list.get(0));
                }

                CGDomainConnectivityInfo domainInfo = new CGDomainConnectivityInfo(list, CGNormalReportLog.ACCOUNT_MODULE, new CGDomainConnectivityCheckCallback() {

                    @Override
                    public void domainConnectivityCheckCallback(CGError error, String endPoint, String methodsArray) {
                        if (error != null) {
                            LogUtil.terminal(LogUtil.LogType.e, null , LOG_TAG,"Account CN DomainConnectivityCheck error:" + error.toJsonString());
                        } else if (!TextUtils.isEmpty(endPoint)) {
                            RuntimeConstantsUtils.setChinaPassportEndpoint(endPoint);
                        }
                    }
                });

                CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(domainInfo);
            }

        }

        if(flags.has("enable_welcome_msg")) {
            enableWelcomeMessage = flags.getBoolean("enable_welcome_msg");
        }

        // force_binding_after_seconds is read only when the enable key exists. For example, 86400
        // seconds becomes 86,400,000 ms. Without it the three-day default stays.
        if(flags.has("enable_force_binding_window")) {
            enableForceBinding = flags.getBoolean("enable_force_binding_window");
            if(flags.has(("force_binding_after_seconds"))) {
                forceBindingAfterMillis = flags.getLong("force_binding_after_seconds") * 1000;
            }
        }

        if(flags.has("enable_show_idcard")) {
            enableShowIdCard = flags.getBoolean("enable_show_idcard");
        }

        if(flags.has("miss_close_in_idcard_window")) {
            missCloseBtInIdCard = flags.getBoolean("miss_close_in_idcard_window");
        }

        if(flags.has("enable_show_guest_limit")) {
            // default is true
            enableShowGuestLimit = flags.getBoolean("enable_show_guest_limit");
        }

        // Zero or negative values are ignored and the current value is kept.
        if(flags.has("guest_free_time")) {
            long guestFreeTime = flags.getLong("guest_free_time");
            if(guestFreeTime > 0) {
                this.guestFreeTime = guestFreeTime;
            }
        }

        if(flags.has("enable_bind_account")) {
            enableBindAccountInUserCenter = flags.getBoolean("enable_bind_account");
        }

        if(flags.has("enable_switch_account")) {
            enableSwitchAccountInUserCenter = flags.getBoolean("enable_switch_account");
        }

        if(flags.has("enable_change_password")) {
            enableChangePassword = flags.getBoolean("enable_change_password");
        }

        if(flags.has("enable_logout")) {
            enableLogoutInUserCenter = flags.getBoolean("enable_logout");
        }

        if(flags.has("enable_switch_to_bound_account")) {
            enableSwitchToBoundAccount = flags.getBoolean("enable_switch_to_bound_account");
        }

        hideUidLayout = flags.optBoolean("usercenter_hide_fpid", false);

        // The switch applies only when fanpage_url is also present, so the fan page is never
        // turned on without an address from the same config.
        if(flags.has("enable_fanpage")) {
            if(flags.has("fanpage_url")) {
                enableFanpage = flags.getBoolean("enable_fanpage");
                fanpageUrl = flags.getString("fanpage_url");
            }
        }

        // When enable_check_session is false the user list is skipped. The list is not cleared
        // before appending, so calling initialize again adds the same entries again.
        if(flags.has("enable_check_session")) {
            enableCheckSession = flags.getBoolean("enable_check_session");
            if(enableCheckSession && flags.has("check_session_user_list")) {
                JSONArray userListStr = flags.getJSONArray("check_session_user_list");

                if(checkSessionUserList == null) {
                    checkSessionUserList = new ArrayList<>(MAX_CHECK_SESSION_USER_LIST_COUNT);
                }
                for(int i = 0, len = userListStr.length(); i < len; i++) {
                    checkSessionUserList.add(userListStr.getString(i));
                }
            }
        }

        // Each tip prefers the _html key, then the plain key. If both are empty, the built-in text
        // remains.
        String age8Tips = flags.optString("tips_age8_html");
        String age16Tips = flags.optString("tips_age16_html");
        String age18Tips = flags.optString("tips_age18_html");

        if (TextUtils.isEmpty(age8Tips)) {
            age8Tips = flags.optString("tips_age8");
        }

        if (TextUtils.isEmpty(age16Tips)) {
            age16Tips = flags.optString("tips_age16");
        }

        if (TextUtils.isEmpty(age18Tips)) {
            age18Tips = flags.optString("tips_age18");
        }

        if (!TextUtils.isEmpty(age8Tips)) {
            tips_age8 = age8Tips;
        }

        if (!TextUtils.isEmpty(age16Tips)) {
            tips_age16 = age16Tips;
        }

        if (!TextUtils.isEmpty(age18Tips)) {
            tips_age18 = age18Tips;
        }

        // Only an enabled policy block changes the addresses, and an empty field keeps the current
        // address.
        if (flags.has("user_privacy_policy")) {
            JSONObject userPrivacyPolicyObj = flags.optJSONObject("user_privacy_policy");
            if (userPrivacyPolicyObj != null) {
                boolean enable = userPrivacyPolicyObj.optBoolean("enable");
                if (enable) {
                    String privacyUrl = !TextUtils.isEmpty(userPrivacyPolicyObj.optString("privacy_policy")) ? userPrivacyPolicyObj.optString("privacy_policy") : ACCOUNT_USER_PRIVACY_PROTOCOL_URL;
                    ACCOUNT_USER_PRIVACY_PROTOCOL_URL = privacyUrl;
                    String termsUrl = !TextUtils.isEmpty(userPrivacyPolicyObj.optString("terms_of_use")) ? userPrivacyPolicyObj.optString("terms_of_use") : ACCOUNT_USER_SERVER_PROTOCOL_URL;
                    ACCOUNT_USER_SERVER_PROTOCOL_URL = termsUrl;
                }
            }
        }

        // Media manager setup runs last, after all other settings are applied.
        if (isCnMedia) {
            CGCnMediaAccountManager.initialize();
        }
    }

    /**
     * 设置账号模块代理，需要设置代理之后，账号模块才能正常执行。
     * @param delegate 账号模块代理。
     */
    public void setDelegate(CGAccount.Delegate delegate) {
        // Assigns the static field, so the new delegate is seen everywhere in the class.
        this.delegate = delegate;
    }

    public CGAccount.Delegate getDelegate() {
        return this.delegate;
    }

    /**
     * 通知账号模块设置代理完成。必须在设置代理完成之后调用，账号模块才能正常执行。
     */
    public void openSession() {
        // Without a delegate the session container is not opened. login calls this first and then
        // checks isOpened itself.
        if (this.delegate == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Delegate not set, please call setDelegate() first.")
                    .build());
            return;
        }
        CGSessionCNContainer.getInstance().open();
    }

    /**
     * 设置游客ID。
     * @param guid 游客ID。
     */
    public static void setGuid(String guid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("setGuid:" + guid)
                .build());
        // Stored under the guid key, the same key that createNewExpressAccount overwrites with a
        // generated value.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),  "guid", guid);
    }

    /**
     * Masks the middle four digits of each 11-digit run through regex groups, so 12345678901
     * becomes 123****8901. Null or empty input gives an empty string, and text with no such run
     * comes back unchanged.
     */
    private String hideMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return "";
        }
        String phoneNumRegex = "(\\d{3})\\d{4}(\\d{4})";
        Pattern p = Pattern.compile(phoneNumRegex);
        Matcher m = p.matcher(mobile);
        return m.replaceAll("$1****$2");
    }

    /** 获取最新的国服账号信息 */
    public void updateSocialInfo() {
        // Fetches account info and passes the result on. On error, the anti-addiction module is
        // told that verification failed, with the session's fpid, account type and the error. When
        // no user is logged in, getAccountInfo answers at once with UserNotLoggedIn and this error
        // path runs.
        getAccountInfo(new CommonCallBack() {
            @Override
            public void commonCallBack(JSONObject data, CGError error) {

                if (error != null) {
                    AntiAddictionVerificationBean bean = new AntiAddictionVerificationBean();
                    bean.setFpid(CGAccountCN.getInstance().getSession().getFpid());
                    bean.setCGAccountType(CGAccountCN.getInstance().getSession().getAccountType());
                    bean.setCGError(error);

                    AntiAddictionVerification.getInstance().callback(false, bean);

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("Start updateSocialInfo error:" + error.toJsonString())
                            .build());

                } else {
                    // getAccountInfo has already stored this age. Calling it again returns the
                    // same value for the anti-addiction check.
                    int idCardAgeGov = saveIdCardVerify(data);

                    AntiAddictionVerification.getInstance().antiAddictionVerification(idCardAgeGov, getSession().isIdCardVerify());

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Start updateSocialInfo")
                            .build());

                    // Removal status is refreshed only when a removal delegate is registered. The
                    // presenter is installed before the status is set from the same response.
                    if (CGRemoveAccountManager.getInstance().getDelegate() != null) {
                        setAccountDeletionCNInterface();
                        CGRemoveAccountManager.getInstance().setAccountRemovalStatus(data);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("updateSocialInfo login success getAccountDeleteStatus")
                                .build());
                    }

                    // The optional game callback receives the parsed CGAccountInfo with a null
                    // error. Fetch errors are never passed to it.
                    if(mCallback != null){
                        CGAccountInfo accountInfo = CGAccountInfo.parseAccountInfo(data);
                        mCallback.onAccountInfoCallback(accountInfo, null);
                    }

                    // 请求成功后 需要手动刷新 绑定和换绑账号界面
                    if (WindowManagerCN.getInstance().isUserCenterInStack() || WindowManagerCN.getInstance().bindPhoneIsShowing()) {
                        WindowManagerCN.getInstance().onBindAccountSuccess();
                    }
                }
            }
        });
    }

    /**
     * 供游戏中获取国服用户绑定的账号
     * @param isCallback 是否回调给游戏<br>
     *                 true:回调<br>
     *                 false:不回调
     */
    public void bindSocialInfo(boolean isCallback) {

        // Does nothing and calls no delegate when no user is logged in. Unlike getAccountInfo, it
        // skips the minor privacy data. A failure sets isRequestFailed so the network receiver can
        // refresh later.
        if(getInstance().isUserLoggedIn()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("game_id", ContextConstantUtils.getGameId());
            params.put("fpid", getInstance().getSession().getFpid());
            params.put("method", "get_account_info");

            params.put("session_key", ContextConstantUtils.getSessionKey());

            RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {

                    bindInfo = data;

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("bindSocialInfo:" + data.toString())
                            .build());

                    parseAccountInfo(data);

                    JSONArray socialDetail = saveSocialDetail(data);

                    saveIdCardVerify(data);

                    // The game receives the social_detail array, which is null when the response
                    // has none.
                    if (delegate != null && isCallback) {
                        delegate.onBindSocialInfo(true, socialDetail);//回调代理给游戏

                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("delegate!=null")
                                .build());
                    }
                }

                @Override
                public void onError(CGError error) {

                    /** 网络请求失败，标志位为true */
                    isRequestFailed = true;

                    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "bindSocialInfo onerror:" + error.toJsonString());

                    if (delegate != null && isCallback) {
                        delegate.onBindSocialInfo(false, null);//回调代理给游戏
                    }
                }
            });
        }

    }

    /**
     * Rebuilds local binding state from one response. It stores pi and the verify status, sets the
     * session's ID card fields, clears both lists and the session mobile, then walks platform_ids.
     * An entry containing mobile becomes the masked session mobile, for example mobile:12345678901
     * gives 123****8901. Any other non-empty entry, such as wx:abc, goes into platformIds, and its
     * prefix wx goes into bindTypeList. Finally the session is saved and both lists are pushed to
     * CGDataControl.
     */
    private void parseAccountInfo(JSONObject data) {
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),  "idcard_verify_PI", data.optString("pi", ""));

        int verifyIdCardStatus = data.optInt("verify_idcard_status", 0);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),  "verify_idcard_status", verifyIdCardStatus);
        // Any non-zero status counts as verified, and a missing field reads as 0.
        getSession().setIdCardVerify(verifyIdCardStatus != 0);

        String idCard = data.optString("id_card", "");
        getSession().setIdCard(idCard);

        platformIds.clear();
        bindTypeList.clear();

        // Cleared first, so an account whose response has no mobile entry ends up with no mobile.
        getSession().setMobile(null);

        JSONArray platformIdsArray = data.optJSONArray("platform_ids");
        int length = 0;
        if (platformIdsArray != null)
            length = platformIdsArray.length();
        for (int i = 0; i < length; i++) {

            String platformId = platformIdsArray.optString(i);
            if(TextUtils.isEmpty(platformId)){
                continue;
            }

            // A substring match against mobile, the lowercased enum name, so any entry containing
            // that word takes this branch.
            if (platformId.contains(CGAccountType.Mobile.name().toLowerCase())) {
                platformId = platformId.replace("mobile:", "");
                //若mobile非已加密则进行加密
                if(!platformId.contains("****")) {
                    platformId = hideMobile(platformId);
                }
                getSession().setMobile(platformId);
            } else {
                platformIds.add(platformId);
                String[] type = platformId.split(":");
                // An id without a colon splits into one element, so the whole id becomes the type.
                bindTypeList.add(type[0]);//得到列表
            }
        }

        getSession().save();

        CGDataControl.setChinaBindDetailList(platformIds);
        CGDataControl.setSocialBindList(bindTypeList);
    }

    /**
     * Turns social_detail, an array of single-key objects such as {"wx": {...}}, into a map from
     * that key to its inner object, and stores the map as social_detail. Only the first key of
     * each element is used. Returns the raw array, or null when it is absent, in which case
     * nothing is stored.
     */
    private JSONArray saveSocialDetail(JSONObject data) {
        JSONArray detail = data.optJSONArray("social_detail");
        if (detail != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs(String.format("%s:%s", "social_detail", detail.toString()))
                    .build());

            Map<String, JSONObject> detailMap = new HashMap<String, JSONObject>(detail.length());

            for (int j = 0, jSize = detail.length(); j < jSize; j++) {
                JSONObject socialObject = detail.optJSONObject(j);
                if (socialObject == null) /** 遍历到null元素，跳过继续遍历 */
                    continue;
                Iterator<String> iterator = socialObject.keys();
                String type = iterator.next();
                JSONObject value = socialObject.optJSONObject(type);

                detailMap.put(type, value);
            }

            ContextConstantUtils.setNormalKV("social_detail", detailMap);
        }

        return detail;
    }

    /**
     * A missing age falls back to ConstantUtils.AGE_DEFAULT. The value is both stored and returned
     * so callers can pass it on.
     */
    private int saveIdCardVerify(JSONObject data) {
        int idCardAgeGov = data.optInt("id_card_age_gov", ConstantUtils.AGE_DEFAULT);

        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),  "id_card_age_gov", idCardAgeGov);

        return idCardAgeGov;
    }

    /**
     * 获取国服用户绑定账号信息
     */
    public void getAccountInfo(final CommonCallBack commonCallBack) {

        // When no user is active, the callback runs synchronously with UserNotLoggedIn and no
        // request is sent.
        if (!getInstance().isUserLoggedIn()) {

            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "getAccountInfo onerror:" + CGError.UserNotLoggedIn.toJsonString());

            commonCallBack.commonCallBack(null, CGError.UserNotLoggedIn);//游戏主动调用绑定账号信息接口，必须登录后方能获取，否则回调error

            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("fpid", getInstance().getSession().getFpid());
        params.put("method", "get_account_info");

        params.put("session_key", ContextConstantUtils.getSessionKey());

        RequestHelper.request(params, false, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("getAccountInfo:" + data.toString())
                        .build());

                // Stores the raw response, bindings, social detail, age and minor privacy data, in
                // that order, before the caller's callback runs, so the callback sees up-to-date
                // local state.
                bindInfo = data;
                parseAccountInfo(data);
                saveSocialDetail(data);
                saveIdCardVerify(data);

                saveMinorPrivacyInfo(data);

                // 获取国服账号信息回调
                commonCallBack.commonCallBack(data,null);
            }

            @Override
            public void onError(CGError error) {

                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "getAccountInfo onerror:" + error.toJsonString());

                // 获取国服账号信息回调
                commonCallBack.commonCallBack(null, error);
            }
        });
    }

    /**
     * Only a present compliance object updates the age manager. A missing age_phase defaults to 0
     * and a missing consent_status defaults to 1.
     */
    private void saveMinorPrivacyInfo(JSONObject data) {
        JSONObject compliance = data.optJSONObject("compliance");
        if (compliance != null) {
            CGAccountInfo.Compliance bean = new CGAccountInfo.Compliance();
            bean.setAgePhase(compliance.optInt("age_phase", 0));
            bean.setConsentStatus(compliance.optInt("consent_status", 1));
            CGAccountAgeManager.getInstance().setMinorPrivacyInfo(bean);
        }
    }

    private void setAccountDeletionCNInterface() {
        // Every call registers the same presenter instance again.
        if (presenter == null) {
            presenter = new CGAccountRemovalCNPresenter();
        }
        CGRemoveAccountManager.getInstance().setAccountDeletionCNInterface(presenter);
    }

    /**
     * 显示登录界面
     */
    public void login() {
        login(null, null);
    }

    /**
     * 使用邮件账号登录
     */
    public void loginEmail() {
        WindowManagerCN.getInstance().showEmailAccount();
    }

    /**
     * 选择第三方平台及账号登陆
     * @param accountType 使用的账号类型
     */
    public void login(CGAccountType accountType) {
        login(accountType, null);
    }

    /**
     * Asks the media manager to switch accounts. On success it adds method, game id, device id,
     * channel id and session key to the returned data and authenticates. If adding a field fails,
     * the error is only printed and authentication still runs with the fields added so far.
     */
    public void switchAccountMedia() {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call switchAccountMedia!");

        CGCnMediaAccountManager.switchAccount(new CGCallback() {
            @Override
            public void onSuccess(JSONObject data) {

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "switchAccountMedia onSuccess:" + data.toString());

                try {
                    data.put("method", CGAccountType.CNMedia.getApi());
                    data.put("game_id", ContextConstantUtils.getGameId());
                    data.put("androidId", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()));
                    // The stored channel id is cast straight to int, which needs an Integer to
                    // have been saved under media_channel_id.
                    data.put("channelId", (int) ContextConstantUtils.getNormalKV("media_channel_id"));

                    data.put("session_key", ContextConstantUtils.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                CGSessionCNContainer.getInstance().authenticateMedia(data);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .subModule(CGNormalReportLog.CN_MODULE)
                        .logType(CGLog.LogType.rum)
                        .errorCode(error.getErrCode())
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("switchAccountMedia")
                        .logs("switchAccountMedia:" + error.toJsonString()).build());

                onLoginError(error);
            }
        });
    }

    public void loginMedia() {

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call loginMedia!");

        CGCnMediaAccountManager.login(new CGCallback() {

            @Override
            public void onSuccess(JSONObject data) {

                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loginMedia onSuccess:" + data.toString());

                // A fake result skips authentication and reports the existing session as logged
                // in.
                boolean is_fake = data.optBoolean("is_fake", false);
                if (is_fake) {
                    onLoginSuccess(getSession());
                    return;
                }

                try {
                    data.put("method", CGAccountType.CNMedia.getApi());
                    data.put("game_id", ContextConstantUtils.getGameId());
                    data.put("androidId", DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()));
                    data.put("channelId", (int) ContextConstantUtils.getNormalKV("media_channel_id"));

                    data.put("session_key", ContextConstantUtils.getSessionKey());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                CGSessionCNContainer.getInstance().authenticateMedia(data);
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .subModule(CGNormalReportLog.CN_MODULE)
                        .logType(CGLog.LogType.rum)
                        .errorCode(error.getErrCode())
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("tryBindElseLogin")
                        .logs("loginMedia:" + error.toJsonString()).build());

                onLoginError(error);
            }
        });
    }

    /**
     * 游客登录入口
     * 第三方登录入口
     * @param accountType 使用的账号类型
     * @param params 自定义的参数，可以用于第三方平台登陆时作为参数使用
     */
    public void login(CGAccountType accountType, Map<String, String> params) {

        // Checks run in this order: module installed, media mode, open session, already logged in,
        // session opened, then routing by account type. The already-logged-in and not-opened cases
        // return without any callback.
        if(!CGAccount.getInstance().isModuleInitialized()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .errorCode(CGError.SdkNotInstall.getErrCode())
                    .subModule(CGNormalReportLog.GLOBAL_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("login")
                    .eTag("social-login")
                    .logs("[publisher] CN Login： not install completely")
                    .build());

            onLoginError(CGError.SdkNotInstall);

            return;
        }

        // In media mode only CNMedia is accepted. Any other type, including null, fails with
        // UnknownAccountType.
        if (isCnMedia) {
            if (accountType != null && accountType.equals(CGAccountType.CNMedia)) {
                loginMedia();
            } else {
                onLoginError(CGError.UnknownAccountType);
            }
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.w)
                .methodName("login")
                .eTag("login-start-cn")
                .logs("login-start")
                .build());

        openSession();

        // An active user gets no window and no callback.
        if(isUserLoggedIn()) {
            return;
        }

        if(!getSession().isOpened()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Session not open, please call openSession() first().")
                    .build());
            return;
        }

        // Email without parameters opens the email form. Email with parameters falls through to
        // the direct authenticate branch below.
        if(accountType == CGAccountType.Email && params == null) {
            WindowManagerCN.getInstance().showEmailAccount();
            return;
        }

        // A null type opens the main login window.
        if(accountType == null) {
            WindowManagerCN.getInstance().showLogin();
            return;
        }

        // Social types first log in through the platform SDK, then send its uid and token to
        // authenticate.
        if(accountType.getGroup().equals(CGAccountType.Group.Social)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Social Login Success")
                            .build());

                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        String uid = data.getString("uid");
                        // When the platform is wx, the uid may carry a second value after a colon.
                        // For example, o123:u456 gives uid o123 and union_id u456. Without a colon
                        // the whole uid is kept and no union_id is sent.
                        if(accountType.getSocialPlatform().equals("wx")) {
                            String[] wx = uid.split(":");
                            String wx_unionid = null;
                            if(wx != null && wx.length > 1) {
                                wx_unionid = wx[1];
                                uid = wx[0];
                            }
                            if(!TextUtils.isEmpty(wx_unionid)) {
                                params.put("union_id", wx_unionid);
                            }
                        }
                        // platform_id joins the platform and the uid, for example wx:o123.
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), uid));
                        params.put("access_token", data.getString("access_token"));
                        if(data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        if(data.has("name")) {
                            params.put("nick_name", data.getString("name"));
                        }
                        if(data.has("pic")) {
                            params.put("pic", data.getString("pic"));
                        }

                        if (data.has("mac_key")) {
                            params.put("mac_key", data.getString("mac_key"));
                        }

                        params.put("require_bound_info", "true"); // 获取用户绑定的社交平台信息

                        params.put("session_key", ContextConstantUtils.getSessionKey());

                        CGSessionCNContainer.getInstance().authenticate(accountType, params);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A missing uid or access_token makes getString throw, and the login ends
                        // as FailedToParseAccountResponse.
                        onLoginError(CGError.FailedToParseAccountResponse);
                    }
                }

                @Override
                public void onError(CGError error) {
                    // The error goes to the UI or the delegate first. Then a login_fail event is
                    // reported with the mode from getLoginMode and the error code.
                    onLoginError(error);

                    JSONObject eventJson = new JSONObject();
                    try {
                        eventJson.put("mode", getLoginMode(accountType));
                        eventJson.put("error_code", String.valueOf(error.getErrCode()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    CGBi.getInstance().sdkInnerEventReport("login_fail", BiSingleEventName.self_attribution_event, eventJson.toString());
                }
            });
        } else {
            // The caller's map is reused, and method and require_bound_info are added to it.
            if(params == null) {
                params = new HashMap<String, String>();
            }
            params.put("method", accountType.getApi());

            params.put("require_bound_info", "true"); // 获取用户绑定的社交平台信息

            CGSessionCNContainer.getInstance().authenticate(accountType, params);
        }
    }

    /**
     * Mode codes for BI reports. Types not listed, such as Email, get an empty string.
     */
    public String getLoginMode(CGAccountType accountType) {

        String mode = "";

        if (accountType == CGAccountType.Express) { // 游客账号 2
            mode = "2";
        } else if (accountType == CGAccountType.WeChat) { // 微信账号 3
            mode = "3";
        } else if (accountType == CGAccountType.QQ) { // QQ 账号 4
            mode = "4";
        } else if (accountType == CGAccountType.TapTap) { // TapTap
            mode = "7";
        } else if (accountType == CGAccountType.DouYin) { // DouYin
            mode = "8";
        } else if (accountType == CGAccountType.Alipay) { // 支付宝账号 9
            mode = "9";
        } else if (accountType == CGAccountType.Mobile) { // 手机号
            mode = "1";
        }

        return mode;
    }

    /**
     * 注册并且登陆入口
     * @param email 注册使用的邮箱账号
     * @param password 登录密码
     * @param code 邮箱验证码，可为空
     */
    public void register(String email, String password, String code) {

        // Registration is refused while a user is logged in or before the session opens. Both
        // cases only log.
        if(isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User has already logged in, try to logout first.")
                    .build());
            return;
        }

        if(!getSession().isOpened()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Session not open, please call openSession() first.")
                    .build());
            return;
        }

        // The default of 1 applies when initialize wiped the stored email_register_verify_type.
        int type = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "email_register_verify_type", 1);

        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "signup");
        params.put("email", email);
        params.put("password", password);
        params.put("email_register_verify_type", String.valueOf(type));

        // An empty or null code sends no token field.
        if (!TextUtils.isEmpty(code)) {
            params.put("token", code);
        }

        CGSessionCNContainer.getInstance().authenticate(CGAccountType.Email, params);
    }

    /**
     * 创建游客账号
     */
    public void createNewExpressAccount() {
        // Appending the current time before hashing gives a new guid on each call unless two calls
        // fall in the same millisecond. Each call therefore starts a fresh guest account instead
        // of reusing one tied to the device id.
        String androidId = DeviceUtils.getAndroidId(ContextConstantUtils.getCurrentActivity());
        androidId = androidId + System.currentTimeMillis();
        String guid = DeviceUtils.md5(androidId);
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),  "guid", guid);
        login(CGAccountType.Express);
    }

    /**
     * 登出账号
     */
    public void logout() {
        // With no logged-in user the logout callbacks still run, so the game still receives
        // onLogout.
        if(!isUserLoggedIn()) {
            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "User not logged in.");
            onLogout();
            return;
        }

        if (isCnMedia) {
            CGCnMediaAccountManager.logout(new CGCallback() {
                @Override
                public void onSuccess(JSONObject data) {

                    LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "CGCnMediaAccountManager onSuccess.");

                    onLogout();
                }

                @Override
                public void onError(CGError error) {

                    LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "CGCnMediaAccountManager error：" + error.toJsonString());

                    onLogout();
                }
            });

            // In media-channel mode the local session is ended at once. The game's onLogout
            // arrives from the media callback, on both success and error.
            getSession().deActive();
            return;
        }

        // The mobile login library is logged out with empty callbacks. Its outcome does not affect
        // the rest of logout.
        CGMobileLoginCN.DDLogOutApi(new CGMobileLoginCN.DDPhoneLogOutCallback() {
            @Override
            public void onLogOutComplete() {

            }

            @Override
            public void onLogOutFail(String reason) {

            }
        });

        // Runs before the session logout below, using the type of the account being logged out.
        logoutSocial(getSession().getAccountType()); // 登出社交平台

        if (platformIds != null) {
            platformIds.clear(); // 防止获取用户绑定状态信息，社交平台信息重复添加
        }

        AntiAddictionVerification.getInstance().clearGameMessage();

        getSession().logout();

        // 停止在线监控
        UserOnlineReportHelper.getInstance().userOnlineMonitor(false);
    }

    /**
     * 登出社交平台
     * @param accountType 登录的账号类型
     */
    public void logoutSocial(CGAccountType accountType) {
        // Only Social group types have a platform session to end; other types do nothing. The call
        // is made by name through CGDataControl.callApi with a Bundle carrying social_type.
        if(accountType.getGroup().equals(CGAccountType.Group.Social)) {// 社交平台账号才需要登出
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            CGDataControl.callApi("Social.logout",
                    new Class[]{Bundle.class}, bundle);
        }
    }

    /**
     * 绑定账号入口
     */
    public void bind() {
        bind(null, null);
    }

    /**
     * 绑定账号入口
     * @param accountType 绑定的账号类型
     */
    public void bind(CGAccountType accountType) {
        bind(accountType, null);
    }

    /**
     * 绑定微信
     */
    public void bindWeChat() {
        bind(CGAccountType.WeChat, null);
    }

    /**
     * 绑定QQ
     */
    public void bindQQ() {
        bind(CGAccountType.QQ, null);
    }

    /**
     * 绑定TapTap
     */
    public void bindTapTap() {
        bind(CGAccountType.TapTap, null);
    }

    /**
     * 绑定手机号
     */
    public void bindMobile() {
        // Opens the phone binding dialog directly. No login check is made on this path.
        showBindPhoneDialog();
    }

    /**
     * Builds a full-screen style dialog that is centered, wrap-content sized and not dismissed by
     * outside taps. After showing it, the dialog is registered with WindowManagerCN under
     * DialogId.BindPhone.
     */
    private void showBindPhoneDialog() {
        BindMobileDialog dialog = new BindMobileDialog(
                ContextConstantUtils.getCurrentActivity(),
                ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "dd_dialog_fullscreen")
        );
        dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        WindowManagerCN.getInstance().addDialog(DialogId.BindPhone, dialog);
    }

    /**
     * 绑定账号入口
     * @param accountType 绑定的账号类型
     * @param params 第三方平台功能平台需要带上的参数
     */
    public void bind(CGAccountType accountType, Map<String, String> params) {
        // 如果用户未登录 则不能绑定
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.")
                    .build());
            return;
        }

        // A null or Express type cannot be bound and ends in onBindAccountError with
        // AccountBindError. During a forced bind, that error path finishes the login instead.
        if (accountType == null || accountType.equals(CGAccountType.Express)) {
            CGError error = CGError.AccountBindError;
            error.setExtra(CGAccountCNError.CGAccountCNErrorMessage.BindAccountFailed);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .subModule(CGNormalReportLog.CN_MODULE)
                    .errorCode(error.getErrCode())
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("bind")
                    .logs("bind error:" + error.toJsonString()).build());

            onBindAccountError(error);
            return;
        }

        if(accountType.getGroup().equals(CGAccountType.Group.Social)) {

            // A social bind follows the same steps as a social login but also sends the current
            // fpid.
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Social Login Success")
                            .build());

                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        params.put("fpid", getSession().getFpid());
                        String uid = data.getString("uid");
                        if(accountType.getSocialPlatform().equals("wx")) {
                            String[] wx = uid.split(":");
                            String wx_unionid = null;
                            if(wx != null && wx.length > 1) {
                                wx_unionid = wx[1];
                                uid = wx[0];
                            }
                            if(!TextUtils.isEmpty(wx_unionid)) {
                                params.put("union_id", wx_unionid);
                            }
                        }

                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), uid));
                        params.put("access_token", data.getString("access_token"));
                        if(data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        if(data.has("name")) {
                            params.put("nick_name", data.getString("name"));
                        }
                        if(data.has("pic")) {
                            params.put("pic", data.getString("pic"));
                        }

                        params.put("require_bound_info", "true"); // 获取用户绑定的社交平台信息

                        params.put("session_key", ContextConstantUtils.getSessionKey());

                        CGSessionCNContainer.getInstance().authenticate(accountType, params);

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Parse failures are reported as FailedToBindWithSocialID.
                        CGError error = CGError.FailedToBindWithSocialID;
                        error.setExtra(CGAccountCNError.CGAccountCNErrorMessage.BindAccountFailed);
                        onBindAccountError(error);
                    }
                }

                @Override
                public void onError(CGError error) {
                    onBindAccountError(error);
                }
            });
        } else {
            // Non-social types send method signup with the current fpid. The caller's map is
            // changed in place.
            if(params == null) {
                params = new HashMap<String, String>();
            }
            params.put("method", "signup");
            params.put("fpid", getSession().getFpid());

            params.put("require_bound_info", "true"); // 获取用户绑定的社交平台信息

            CGSessionCNContainer.getInstance().authenticate(accountType, params);
        }

    }

    /**
     *
     * @param accountType  整型 0 微信, 1 QQ, 8 TapTap, 其他默认微信
     */
    public void tryBindElseLoginByInteger(int accountType) {
        // Unrecognised codes fall back to WeChat, so 5 binds WeChat.
        CGAccountType cgAccountType = CGAccountType.WeChat;

        if(accountType == 0) {// 0 微信
            cgAccountType = CGAccountType.WeChat;
        } else if(accountType == 1) { //1QQ
            cgAccountType = CGAccountType.QQ;
        }else if(accountType == 8) { //TapTap
            cgAccountType = CGAccountType.TapTap;
        }

        tryBindElseLogin(cgAccountType);
    }

    /**
     *
     * @param accountType  Str 0 微信, 1 QQ, 8 TapTap, 其他默认微信
     */
    public void tryBindElseLoginByString(String accountType) {

        // Uses the same mapping as the integer form, matched on exact strings.
        CGAccountType cgAccountType = CGAccountType.WeChat;

        if(accountType.equals("0")) {// 0 微信
            cgAccountType = CGAccountType.WeChat;
        } else if(accountType.equals("1")) { //1QQ
            cgAccountType = CGAccountType.QQ;
        } else if (accountType.equals("8")) {
            cgAccountType = CGAccountType.TapTap;
        }

        tryBindElseLogin(cgAccountType);
    }

    /**
     * Links a social platform, or logs into the account that already owns it. oldfpid is taken
     * before the platform login. On success, the returned fpid is compared with it: equal means a
     * bind, different means a login to another account, and the delegate gets onBindOrLoginSuccess
     * either way. A user who is not logged in, a null type and Express fail at once with
     * UnknownAccountType. Non-social types do nothing after oldfpid is set.
     */
    public void tryBindElseLogin(CGAccountType accountType) {
        // 如果用户未登录 则不能绑定
        if (!isUserLoggedIn() || accountType == null || accountType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in or wrong account type.")
                    .build());
            delegate.onBindOrLoginError(CGError.UnknownAccountType);
            return;
        }

        oldfpid = getSession().getFpid();
        if(accountType.getGroup().equals(CGAccountType.Group.Social)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Social Login Success")
                            .build());
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        params.put("fpid", getSession().getFpid());
                        String uid = data.getString("uid");
                        if (accountType.getSocialPlatform().equals("wx")) {
                            String[] wx = uid.split(":");
                            String wx_unionid = null;
                            if (wx != null && wx.length > 1) {
                                wx_unionid = wx[1];
                                uid = wx[0];
                            }
                            if (!TextUtils.isEmpty(wx_unionid)) {
                                params.put("union_id", wx_unionid);
                            }
                        }
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), uid));
                        params.put("access_token", data.getString("access_token"));
                        if (data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        if (data.has("name")) {
                            params.put("nick_name", data.getString("name"));
                        }
                        if (data.has("pic")) {
                            params.put("pic", data.getString("pic"));
                        }

                        params.put("require_bound_info", "true"); // 获取用户绑定的社交平台信息

                        params.put("session_key", ContextConstantUtils.getSessionKey());

                        // This authenticate overload takes a tryBind listener, whose two methods
                        // carry the outcome of this flow.
                        CGSessionCNContainer.getInstance().authenticate(false, accountType, params, new tryBind() {
                            @Override
                            public void tryBindSuccess(CGSessionCN session) {

                                CGDataControl.logUserLogin(session.getFpid());

                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(" onBindOrLoginSuccess isbind: true" + session.toJsonString())
                                        .build());

                                boolean isbind = false;
                                if (oldfpid.equals(session.getFpid())) {
                                    isbind = true;
                                }

                                delegate.onBindOrLoginSuccess(isbind, session);

                                // After success, anti-addiction messages are cleared and account
                                // info is fetched again for the resulting account.
                                AntiAddictionVerification.getInstance().clearGameMessage();

                                getInstance().updateSocialInfo();
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(" tryBindError isbind: false" + error.toJsonString())
                                        .build());
                                delegate.onBindOrLoginError(error);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();

                        CGError error = CGError.FailedToBindWithSocialID;
                        error.setExtra(e.getLocalizedMessage());
                        delegate.onBindOrLoginError(error);
                    }
                }

                @Override
                public void onError(CGError error) {
                    delegate.onBindOrLoginError(error);
                }
            });
        }

    }

    /**
     * Works like tryBindElseLogin, except that a result belonging to another account is not
     * reported as success. That session is parked in sessionCN, and the delegate is asked to
     * confirm through onBindOrLoginWithConfirm with the new fpid.
     */
    public void bindOrLoginWithConfirm(CGAccountType accountType) {
        // 如果用户未登录 则不能绑定
        if (!isUserLoggedIn() || accountType.equals(CGAccountType.Express)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in or wrong account type.")
                    .build());
            delegate.onBindOrLoginError(CGError.UnknownAccountType);
            return;
        }

        oldfpid = getSession().getFpid();
        if(accountType.getGroup().equals(CGAccountType.Group.Social)) {
            CGDataControl.loginSocial(accountType.getSocialType().toLowerCase(), new CGCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Social Login Success")
                            .build());
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("method", accountType.getApi());
                        params.put("social_type", accountType.getSocialPlatform());
                        params.put("fpid", getSession().getFpid());
                        String uid = data.getString("uid");
                        if (accountType.getSocialPlatform().equals("wx")) {
                            String[] wx = uid.split(":");
                            String wx_unionid = null;
                            if (wx != null && wx.length > 1) {
                                wx_unionid = wx[1];
                                uid = wx[0];
                            }
                            if (!TextUtils.isEmpty(wx_unionid)) {
                                params.put("union_id", wx_unionid);
                            }
                        }
                        params.put("platform_id", String.format("%s:%s", accountType.getSocialPlatform(), uid));
                        params.put("access_token", data.getString("access_token"));
                        if (data.has("email")) {
                            params.put("platform_email", data.getString("email"));
                        }
                        if (data.has("name")) {
                            params.put("nick_name", data.getString("name"));
                        }
                        if (data.has("pic")) {
                            params.put("pic", data.getString("pic"));
                        }

                        params.put("require_bound_info", "true"); // 获取用户绑定的社交平台信息

                        params.put("session_key", ContextConstantUtils.getSessionKey());

                        CGSessionCNContainer.getInstance().authenticate(false, accountType, params, new tryBind() {
                            @Override
                            public void tryBindSuccess(CGSessionCN session) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(" onBindOrLoginSuccess " + session.toJsonString())
                                        .build());

                                boolean isbind = false;
                                if (oldfpid.equals(session.getFpid())) {
                                    isbind = true;
                                } else {
                                    // 切换到其他账号前需要游戏确认
                                    sessionCN = session;
                                    delegate.onBindOrLoginWithConfirm(session.getFpid());
                                    return;
                                }

                                CGDataControl.logUserLogin(session.getFpid());
                                delegate.onBindOrLoginSuccess(isbind, session);

                                AntiAddictionVerification.getInstance().clearGameMessage();

                                getInstance().updateSocialInfo();
                            }

                            @Override
                            public void tryBindError(CGError error) {
                                // On error, the local session is cleared before the delegate is
                                // told.
                                getSession().clear();

                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                                        .logType(CGLog.LogType.rum)
                                        .logLevel(CGLog.LogLevel.d)
                                        .logs(" tryBindError isbind: false" + error.toJsonString())
                                        .build());
                                delegate.onBindOrLoginError(error);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();

                        CGError error = CGError.FailedToBindWithSocialID;
                        error.setExtra(e.getLocalizedMessage());
                        delegate.onBindOrLoginError(error);
                    }
                }

                @Override
                public void onError(CGError error) {
                    delegate.onBindOrLoginError(error);
                }
            });
        }

    }

    /**
     * false drops the parked session; true leaves it as it is.
     */
    public void confirmLogin(boolean confirmed) {
        if (!confirmed) {
            sessionCN = null;
        }
    }

    /**
     * 国服账号修改密码
     * @param oldPassword  原始密码
     * @param newPassword  新密码
     */
    public void changePassword(String oldPassword, String newPassword) {
        // The result goes to onChangePasswordPending with the fpid from the response, or to
        // onChangePasswordError. Both act only when the change password window is in the stack.
        Map<String, String> params = new HashMap<String, String>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("game_key", ContextConstantUtils.getGameKey());
        params.put("method", "change_password");
        params.put("fpid", CGSessionCN.getInstance().getFpid());
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {

                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("changePassword success = " + data.toString())
                            .build());
                    onChangePasswordPending(data.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onChangePasswordError(CGError.FailedChangePassword);
                }
            }

            @Override
            public void onError(CGError error) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("changePassword error = " + error.toString())
                        .build());

                onChangePasswordError(error);
            }
        });
    }

    /**
     * 重置账号密码
     * @param email  注册的邮箱账号
     */
    public void resetPassword(String email) {
        // Sends only the method and the email. The fpid in the response goes to the reset window
        // if it is open, otherwise to the delegate.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "reset_password");
        params.put("email", email);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    onResetPasswordPending(data.getString("fpid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    onResetPasswordError(CGError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(CGError error) {
                onResetPasswordError(error);
            }
        });
    }

    /**
     * 关联手机号到当前账号
     * @param token 手机验证 token
     * @param runnable 成功回调的函数接口
     * @param errorRunnable 错误回调的函数接口
     */
    public void linkMobile(String token, final Runnable runnable, final Runnable errorRunnable) {
        // On success, the session's verify flag and mobile are updated and saved before runnable
        // runs. A response without mobile runs errorRunnable. A request error shows a toast with
        // the error extra and then runs errorRunnable.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "linkMobile");
        params.put("fpid", getSession().getFpid());
        params.put("token", token);
        params.put("type", "3");

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    String mobile = data.getString("mobile");

                    // As in parseAccountInfo, any non-zero status counts as verified.
                    int verifyIdCardStatus = data.optInt("verify_idcard_status", 0);
                    getSession().setIdCardVerify(verifyIdCardStatus != 0);

                    getSession().setMobile(mobile);
                    getSession().save();

                    runnable.run();
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorRunnable.run();
                }
            }

            @Override
            public void onError(CGError error) {
                WindowManagerCN.getInstance().toastMakeTextOnUIThread(
                        ContextConstantUtils.getCurrentActivity(),
                        String.format("关联手机失败,%s", error.getExtra()));

                errorRunnable.run();
            }
        });
    }
    /**
     * 邮箱账号输入完成，先进行邮箱验证
     * @param email 注册使用的邮箱验证
     * @param runnable 成功回调的函数接口
     * @param errorRunnable 错误回调的函数接口
     */
    public void emailValidation(String email, final Runnable runnable, final Runnable errorRunnable) {
        // Success only runs runnable and ignores the response body. Errors show a toast with the
        // error extra before errorRunnable runs.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "emailValidation");
        params.put("email", email);
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                runnable.run();
            }

            @Override
            public void onError(CGError error) {
                WindowManagerCN.getInstance().toastMakeTextOnUIThread(
                        ContextConstantUtils.getCurrentActivity(),
                        error.getExtra());
                errorRunnable.run();
            }
        });
    }

    public void showUserCenter() {
        // When no user is logged in, this only logs. Otherwise account info is fetched first so
        // the deletion status is current. A fetch error or a Removed status calls
        // onUserCenterOpenFailed if a delegate exists. In any other case the center opens, unless
        // it is already in the stack.
        if (!isUserLoggedIn()) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("User is not logged in.")
                    .build());
            return;
        }

        //在帐号中心打开之前先获取帐号注销的信息
        getAccountInfo(new CommonCallBack() {
            @Override
            public void commonCallBack(JSONObject data, CGError error) {

                if (error != null) {

                    if (delegate != null) {
                        delegate.onUserCenterOpenFailed();
                    }


                } else {

                    setAccountDeletionCNInterface();

                    //更新帐号注销状态信息
                    CGRemoveAccountManager.getInstance().setCNAccountRemovalStatus(data);

                    // Reads the general status that the line above just updated from this
                    // response.
                    if (CGAccountRemoveGeneralStatus.Removed.equals(CGRemoveAccountManager.removeStatusCodeGeneral)) {

                        //帐号已经注销申请请求--不进入用户帐号中心界面
                        if (delegate != null) {
                            delegate.onUserCenterOpenFailed();
                        }

                    } else {
                        if (!WindowManagerCN.getInstance().isUserCenterInStack()) {
                            WindowManagerCN.getInstance().showUserCenter();
                        }
                    }
                }
            }
        });
    }

    public boolean isUserLoggedIn() {
        // Logged in means the shared CGSessionCN instance reports itself active.
        return getSession().isActive();
    }

    public CGSessionCN getSession() {
        return CGSessionCN.getInstance();
    }

    public String getSessionJson() {
        return CGSessionCN.getInstance().toJsonString();
    }

    // 非注册表单点击返回
    public void onSwitchToSocialLoginCancel() {
        // Leaving a non-registration form keeps the user as a guest: the type is set back to
        // Express and saved, then the normal login success path runs.
        CGSessionCN session = getSession();
        session.setAccountType(CGAccountType.Express);
        session.save();
        onLoginSuccess(session);
    }

    protected void onOpenSession(boolean success) {
        // With force binding on and more time since first login than the threshold, the flag is
        // set and bind() runs. bind() passes a null type, which fails, and onBindAccountError then
        // finishes the login when no user center is stacked. For example, a first login four days
        // ago gives 345,600,000 ms, which exceeds the default 259,200,000 ms. An elapsed time
        // exactly equal to the threshold logs in directly. A false success flag does nothing here.
        if(success) {
            long firstLoginTime = getSession().getFirstLoginMillis();
            long currentTime = System.currentTimeMillis();
            long timeDiff = (currentTime - firstLoginTime);

            if(enableForceBinding && timeDiff > forceBindingAfterMillis) {
                forceBindingFlag = true;
                bind();
            }else {
                onLoginSuccess(getSession());
            }
        }
    }

    /**
     * Steps in order: remember the fpid as the most recent user, close pending windows, update the
     * container and data control, report and notify through loginSuccess, and clear the new flag.
     * Then the method either hands off to the media manager and stops, or starts online monitoring
     * if enabled, refreshes account info and shows the welcome popup.
     */
    protected void onLoginSuccess(CGSessionCN session) {
        // 存储最新登录的账号
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),  "CONTEXT_UTILS_RECENTLY_USERID", session.getFpid());

        // Close all pending dialogs
        if(WindowManagerCN.getInstance().getStackSize() != 0) {
            WindowManagerCN.getInstance().onLoginSuccess();
        }

        CGSessionCNContainer.getInstance().setUserLoginInfo(session);
        CGDataControl.logUserLogin(session.getFpid());
        // Runs before the new flag is cleared below. When session is the shared CGSessionCN
        // instance, the report in loginSuccess therefore still marks a first login as new.
        loginSuccess(session);

        if(session.isNew()) {
            session.setNew(false);
            session.save();
        }

        // Media mode returns here, so it gets no online monitor, no account refresh and no welcome
        // popup.
        if (isCnMedia) {
            CGMediaLoginResultBean bean = new CGMediaLoginResultBean();
            bean.result = "0";
            bean.id = session.getSnsId();
            bean.name = session.getSnsName();
            CGCnMediaAccountManager.afterLoginDoSomething(bean);
            return;
        }

        if (mEnableUserOnlineMonitor) {
            userOnlineMonitor(true);
        }

        getInstance().updateSocialInfo();

        // Show welcome message
        if (enableWelcomeMessage) {
            showLoginWelcome();
        }
    }

    protected void onLoginError(CGError error) {

        // In media mode the error is also sent to the media manager as a result code and message,
        // and handling then continues below.
        if (isCnMedia) {

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loginMedia onError:" + error.toJsonString());

            CGMediaLoginResultBean bean = new CGMediaLoginResultBean();
            bean.result = String.valueOf(error.getErrCode());
            bean.msg = error.getExtra();
            CGCnMediaAccountManager.afterLoginDoSomething(bean);
        }

        // With the main login window stacked, the window shows the error. Otherwise any loading
        // dialog is dismissed and the delegate is told.
        if(WindowManagerCN.getInstance().isMainLoginInStack()) {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onLoginError  isMainLoginInStack with UI:" + error.toJsonString())
                    .build());

            WindowManagerCN.getInstance().onLoginError(error);

        } else {

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("onLoginError  isMainLoginInStack no UI:" + error.toJsonString())
                    .build());

            BaseWindow.dismissLoadingDialog();
            delegate.onLoginError(error);
        }
    }

    /**
     * Refreshes account info first. With no user center stacked, a forced bind clears the flag and
     * finishes the login through loginSuccess, while a normal bind notifies the delegate at once.
     * With the user center open, the delegate call is queued, replacing any earlier pending job,
     * until runJobsInQueue runs.
     */
    protected void onBindAccountSuccess(CGSessionCN session) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onBindAccountSuccess:")
                .build());

        getInstance().updateSocialInfo();

        if(!WindowManagerCN.getInstance().isUserCenterInStack()) {
            if(forceBindingFlag) {
                forceBindingFlag = false;
                loginSuccess(session);
            }else {
                delegate.onBindAccountSuccess(session);
            }
        }else {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountSuccess(session);
                }
            });
        }
    }

    /**
     * An error during a forced bind still completes the login: windows close and success is
     * reported, which is how the bind() started by onOpenSession ends. Other errors go to the bind
     * window and to the delegate. With the user center open, the delegate call is queued and the
     * window shows the error at once.
     */
    protected void onBindAccountError(CGError error) {

        if(!WindowManagerCN.getInstance().isUserCenterInStack()) {
            if(forceBindingFlag) {
                forceBindingFlag = false;
                WindowManagerCN.getInstance().onLoginSuccess();
                loginSuccess(getSession());
            } else {

                WindowManagerCN.getInstance().onBindAccountError(error);
                delegate.onBindAccountError(error);
            }
        } else {
            jobQueue.clear();
            jobQueue.add(new JobQueue.Job() {
                @Override
                public void run() {
                    delegate.onBindAccountError(error);
                }
            });

            WindowManagerCN.getInstance().onBindAccountError(error);
        }
    }

    /**
     * Reports the BI login event and a login_success record with mode and is_new_user, then calls
     * the delegate if one is set. Mode is chosen by group for Mobile (1) and Express (2), and by
     * exact type otherwise; an unmatched type sends no mode. An exception while building the
     * record is printed and does not stop the delegate call.
     */
    private void loginSuccess(CGSessionCN session) {

        // 上报登录事件
        new BiKpiLoginEvent().trace();

        try {
            CGAccountType type = session.getAccountType();
            JSONObject json = new JSONObject();
            if(type.getGroup().equals(CGAccountType.Group.Mobile)) {
                json.put("mode", "1");
            }else if(type.getGroup().equals(CGAccountType.Group.Express)) {
                json.put("mode", "2");
            }else if(type == CGAccountType.WeChat) { //微信账号 3
                json.put("mode", "3");
            }else if(type == CGAccountType.QQ) { //QQ 账号 4
                json.put("mode", "4");
            }else if (type == CGAccountType.TapTap) {
                json.put("mode", "7");
            } else if (type == CGAccountType.DouYin) {
                json.put("mode", "8");
            }else if (type == CGAccountType.Alipay) {
                // 支付宝账号 9
                json.put("mode", "9");
            }

            json.put("is_new_user", String.valueOf(CGSessionCN.getInstance().isNew()));

            WindowManagerCN.getInstance().reportBI("login_success", json);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copied to a local so the null check and the call use the same reference.
        CGAccount.Delegate account_delegate = delegate;

        if (account_delegate != null) {
            account_delegate.onLoginSuccess(session);
        }
    }

    protected void onChangePasswordPending(String fpid) {
        // When the change password window is not in the stack, the result is dropped.
        if(WindowManagerCN.getInstance().isChangePasswordInStack()) {
            WindowManagerCN.getInstance().onChangePasswordPending(fpid);
        }
    }

    protected void onChangePasswordError(CGError error) {
        if(WindowManagerCN.getInstance().isChangePasswordInStack()) {
            WindowManagerCN.getInstance().onChangePasswordError(error);
        }
    }

    protected void onResetPasswordPending(String fpid) {
        // Falls back to the delegate when the reset window is not open. The error handler below
        // follows the same rule.
        if(WindowManagerCN.getInstance().isResetPasswordInStack()) {
            WindowManagerCN.getInstance().onResetPasswordPending(fpid);

        } else {
            delegate.onResetPasswordPending(fpid);
        }
    }

    protected void onResetPasswordError(CGError error) {
        if(WindowManagerCN.getInstance().isResetPasswordInStack()) {
            WindowManagerCN.getInstance().onResetPasswordError(error);

        } else {
            delegate.onResetPasswordError(error);
        }
    }

    /**
     * Closes the user center if it is open, clears minor privacy data, and wipes the most recent
     * user id saved by onLoginSuccess. It then logs the logout in data control, resets the current
     * user if there is one, and finally tells the delegate.
     */
    protected void onLogout() {
        if(WindowManagerCN.getInstance().isUserCenterInStack()) {
            WindowManagerCN.getInstance().onLogout();
        }
        CGAccountAgeManager.getInstance().clearMinorPrivacyInfo();
        //wipe LAST_LOGIN_USER
        LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), "CONTEXT_UTILS_RECENTLY_USERID");
        CGDataControl.logUserLogout();
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().reset();
        }
        delegate.onLogout();
    }

    public void onCloseUserCenter() {
        // Forwards straight to the delegate, which must be set.
        delegate.onCloseUserCenter();
    }

    /**
     * Set by onOpenSession when a forced bind starts. onBindAccountSuccess and onBindAccountError
     * clear it when no user center is stacked, and finish the login instead of notifying the
     * delegate.
     */
    private boolean forceBindingFlag;

    /**
     * Shows a full-width popup, 210 px high, at the top of the visible frame and closes it after
     * 1500 ms. The text resource has {} placeholders that are replaced per account group: the
     * guest fpid, the social name or fallback greeting, the email, or the masked mobile. Nothing
     * is shown when there is no window, when the session is not opened or when it has no type.
     */
    private void showLoginWelcome() {
        Activity context = ContextConstantUtils.getCurrentActivity();
        Window window = context.getWindow();
        if(window == null) {

            LogUtil.terminal(LogUtil.LogType.w, null, LOG_TAG, "Could not get current active window.");
            return;
        }

        UIUtils.setScaleFactor(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View welcomeView = layoutInflater.inflate(ResourceUtils.getLayoutId(context, "dd_account_login_welcome"), null);
        String welcomeText = ResourceUtils.getString(context, "dd_account_login_welcome");
        final PopupWindow welcomePopup;

        ImageView iconImageView = welcomeView.findViewById(ResourceUtils.getId(context, "dd_account_welcome_icon"));

        CGSessionCN session = getSession();

        // Checked after inflating, so the view is built even when the popup is then skipped.
        if(!session.isOpened() || session.getAccountType() == null) {
            return;
        }

        switch (session.getAccountType().getGroup()) {
            case Express:
                welcomeText = welcomeText.replaceAll("\\{\\}", "玩家" + session.getFpid());
                iconImageView.setImageResource(ResourceUtils.getDrawableId(context, "btn_guest_1_normal"));
                break;

            case Social:
                String normalName = String.format(welcome_ui_icon_template, session.getAccountType().name().toLowerCase());
                iconImageView.setImageResource(ResourceUtils.getDrawableId(context, normalName));
                welcomeText = welcomeText.replaceAll("\\{\\}", TextUtils.isEmpty(session.getSnsName()) ? welcome_ui_tips : session.getSnsName());
                break;

            case Email:
                welcomeText = welcomeText.replaceAll("\\{\\}", session.getEmail());
                iconImageView.setImageResource(ResourceUtils.getDrawableId(context, "btn_email_1_normal"));
                break;

            case Mobile:
                iconImageView.setImageResource(ResourceUtils.getDrawableId(context, "btn_mobile_1_normal"));
                welcomeText = welcomeText.replaceAll("\\{\\}", StringUtils.maskPhoneNumber(session.getMobile()));
                break;

            default:
                // An unknown group keeps the raw resource text, placeholder included, and the
                // popup still shows.
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Error in showLoginWelcome(): Unknown login type.")
                        .build());
                break;
        }

        TextView welcomeTV = welcomeView.findViewById(ResourceUtils.getId(context, "dd_account_login_welcome_msg"));

        if(welcomeText != null) {
            welcomeTV.setText(welcomeText);
            welcomePopup = new PopupWindow(welcomeView);
            welcomePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            welcomePopup.setHeight(210);
            welcomePopup.setAnimationStyle(ResourceUtils.getStyleId(context, "dd_account_login_welcome_popup_slide"));
            // The Handler binds to the calling thread's looper, so this method must run on a
            // thread that has one, such as the UI thread.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(welcomePopup != null && welcomePopup.isShowing()) {
                        welcomePopup.dismiss();
                    }
                }
            };

            // The dismiss timer starts before the popup is posted, so the popup is visible for
            // slightly less than 1500 ms.
            handler.postDelayed(runnable, 1500);

            Rect rect = new Rect();

            // rect.top becomes the vertical offset at which the popup is placed below.
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            final View popview = context.getWindow().getDecorView().findViewById(android.R.id.content);
            // Posted to the content view so showAtLocation runs on that view's thread after the
            // work already queued there.
            popview.post(new Runnable() {
                @Override
                public void run() {
                    welcomePopup.showAtLocation(popview, Gravity.TOP,0,rect.top);
                }
            });
        }
    }


    public boolean isEnableShowIdCard() {
        return enableShowIdCard;
    }

    public boolean isMissCloseBtInIdCard() {
        return missCloseBtInIdCard;
    }

    public boolean hideUidLayout() {
        return hideUidLayout;
    }

    // In ms
    public long getGuestFreeTime() {
        return guestFreeTime;
    }

    /**
     * Returns the session as JSON, or null when getSession gives no session.
     */
    public String getUserInfo() {
        CGSessionCN cn = CGAccountCN.getInstance().getSession();
        if (cn != null)
        {
            return cn.toJsonString();
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so its contents change whenever parseAccountInfo runs.
     */
    public List<String> getPlatformIds() {
        return platformIds;
    }

    public String getMobilePattern() {
        return mobilePattern;
    }

    public String getIdcardPattern() {
        return idcardPattern;
    }

    public boolean isEnableBindAccountInUserCenter() {
        return enableBindAccountInUserCenter;
    }

    public boolean isEnableSwitchAccountInUserCenter() {
        return enableSwitchAccountInUserCenter;
    }

    public boolean isEnableChangePassword() {
        return enableChangePassword;
    }

    public boolean isEnableLogoutInUserCenter() {
        return enableLogoutInUserCenter;
    }

    public boolean isEnableFanpage() {
        return enableFanpage;
    }

    public String getFanpageUrl() {
        return fanpageUrl;
    }

    public boolean isEnableSwitchToBoundAccount() {
        return enableSwitchToBoundAccount;
    }

    public boolean isEnableCheckSession() {
        return enableCheckSession;
    }

    /**
     * Null unless initialize loaded a check_session_user_list.
     */
    public ArrayList<String> getCheckSessionUserList() {
        return checkSessionUserList;
    }


    private boolean isTimerRunning = false;

    private void startNewTimerTask(Runnable runnable, long interval) {

        if (isTimerRunning) {
            return;
        }

        isTimerRunning = true;
    }

    public void onPause() {

        /** 防沉迷数据保存 */
        AntiAddictionVerification.getInstance().saveGameData();
    }

    public void onResume() {
        // Windows resume before the anti-addiction data is sent.
        WindowManagerCN.getInstance().onResume();

        /** 防沉迷数据增加 */
        AntiAddictionVerification.getInstance().sendGameData();
    }

    public void onStart() {

        /** 创建广播接收者,注册监听广播 */
        if (netReceiver == null) {
            netReceiver = new NetBroadcastReceiver();
            netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            Context context = ContextConstantUtils.getCurrentActivity();
            if (context != null) {
                context.registerReceiver(netReceiver, netFilter);
            }
        }

        UserOnlineReportHelper.getInstance().onActivityStart();
    }

    public void onStop() {
        UserOnlineReportHelper.getInstance().onActivityStop();
    }

    /**
     * The phone-binding result code switches the session to a Mobile account with the returned
     * mobile, stores it under session, and treats the result as a completed bind. Every other
     * result goes to the mobile login library.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 绑定手机号成功回调*/
        if (resultCode == CGMobileLoginCN.DDPHONE_BIND_RESULT_CODE) {
            CGSessionCN session = CGAccountCN.getInstance().getSession();
            session.setAccountType(CGAccountType.Mobile);

            // data must be non-null for this result code.
            String mobile = data.getStringExtra("mobile");
            session.setMobile(mobile);

            LocalStorageUtils.writeObject(ContextConstantUtils.getActiveContext(), "session", session);

            /** 切换 绑定成功 */
            onBindAccountSuccess(session);
        }else {

            /** 设置DDphonelogin 回调 */
            CGMobileLoginCN.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Unregisters through the current activity, then clears the receiver and filter so onStart can
     * set them up again.
     */
    public void onDestroy() {
        /** 注销广播接收者,解绑广播 */
        Context context = ContextConstantUtils.getCurrentActivity();
        if (context != null) {
            if (netReceiver != null) {
                context.unregisterReceiver(netReceiver);

                netReceiver = null;
                netFilter = null;
            }
        }
    }

    /**
     * Drains the queue in order, running each job on the caller's thread until poll returns null.
     * Jobs added while the queue drains run as well.
     */
    public void runJobsInQueue() {
        for (; ; ) {
            JobQueue.Job job = jobQueue.poll();
            if(job == null) {
                return;
            } else {
                job.run();
            }
        }
    }

    private String getExtraJson() {
        String jsonStr = "";
        if (getInstance().getSession() != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("fpid", getInstance().getSession().getFpid());
                json.put("account_type", getInstance().getSession().getAccountType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonStr = json.toString();
        }
        return jsonStr;
    }

    /**
     * 获取 身份证绑定提示文本
     */
    public String getIdcardHint() {
        return mIdcardHint;
    }

    // === 在线监控 ===
    public void userOnlineMonitor(boolean enable) {
        // Starts or stops online reporting. logout passes false, and onLoginSuccess passes true
        // when monitoring is enabled.
        UserOnlineReportHelper.getInstance().userOnlineMonitor(enable);
    }

    /**
     * 下线所有设备，清除登录状态
     */
    public void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        // A second request while the clear window or the bind phone dialog is showing is refused
        // with CGFunctionExecuting.
        if (WindowManagerCN.getInstance().isShowWindow(WindowId.ClearLoginStatus)
                || WindowManagerCN.getInstance().bindPhoneIsShowing()) {
            if (callback != null) {
                callback.onResult(CGError.CGFunctionExecuting);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("call showClearLoginStatusAllDevices duplicated!").build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("call showClearLoginStatusAllDevices in!").build());

        // A logged-in user is required next; otherwise the callback gets UserNotLoggedIn.
        if (!getInstance().isUserLoggedIn()) {
            if (callback != null) {
                callback.onResult(CGError.UserNotLoggedIn);
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("showClearLoginStatusAllDevices UserNotLoggedIn!").build());
            return;
        }

        // Without a mobile, binding one comes first, and the clear window follows on success.
        if (TextUtils.isEmpty(getSession().getMobile())) {
            // 提示绑定手机号
            bindMobileForClearLoginStatus(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "prioritize_binding_mobile"), callback);
        } else {
            showClearLoginStatusWindow(callback);
        }
    }

    /**
     * The window's result, an error or null, goes straight to the caller's callback.
     */
    private void showClearLoginStatusWindow(CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("showClearLoginStatusWindow start!").build());
        BaseWindow window = BaseWindow.createWindowById(WindowId.ClearLoginStatus);
        window.setCallBack(new BaseWindow.CallBack() {
            @Override
            public void callback(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("showClearLoginStatusWindow callback!").build());

                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
        WindowManagerCN.getInstance().showWindow(window);
    }

    private void bindMobileForClearLoginStatus(String title, final CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        // With a null callback nothing is shown, so a caller that passes no callback and has no
        // mobile gets no window.
        if (callback == null) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("showClearLoginStatusAllDevices bindMobileForClearLoginStatus start!").build());
        BindMobileDialog dialog = new BindMobileDialog(
                ContextConstantUtils.getCurrentActivity(),
                ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "dd_dialog_fullscreen")
        );
        dialog.setTitle(title);
        dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCallBack(new BaseWindow.CallBack() {
            @Override
            public void callback(CGError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("showClearLoginStatusAllDevices callback!").build());

                // A null error means the mobile was bound, so the clear window opens next.
                if (error != null) {
                    callback.onResult(error);
                } else {
                    showClearLoginStatusWindow(callback);
                }
            }
        });
        dialog.show();
        WindowManagerCN.getInstance().addDialog(DialogId.BindPhone, dialog);
    }

    /** 使用验证码销毁会话 */
    public void destroySession(String code, RequestHelper.OnRequestListener listener){
        // Sends the code with the current fpid and session key. The listener receives the raw
        // result.
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "destroySession");
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("code", code);
        params.put("fpid", getSession().getFpid());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        RequestHelper.request(params, listener);
    }

    /**
     * 网络广播监听者
     */
    class NetBroadcastReceiver extends BroadcastReceiver {

        /**
         * Offline is logged only when both the mobile and Wi-Fi info exist and neither is
         * connected. Any other case, including a missing info object, takes the connected branch.
         * After a failed bindSocialInfo, that branch runs updateSocialInfo once and clears the
         * flag.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            /** 网络没有连接 */
            if ((mobile != null && !mobile.isConnected()) && (wifi != null && !wifi.isConnected())) {

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("network is not connected!")
                        .build());

            } else {/** 网络连接 */

                /** 如果网络请求失败，重新请求 */
                if (isRequestFailed) {
                    updateSocialInfo();

                    /** 变更标志位，表示成功 */
                    isRequestFailed = false;
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("network is connected!")
                        .build());
            }
        }
    }

    /**
     * Outcome listener for the bind-or-login flows: a session on success, or an error.
     */
    protected interface tryBind {
        void tryBindSuccess(CGSessionCN session);

        void tryBindError(CGError error);
    }

    /**
     * 查询当前用户提前注册账号类型回调
     */
    public interface OnGetAccountTypesListener {
        /**
         * Receives the account types found for the current user; onError receives the failure
         * instead.
         */
        void onSuccess(Set<CGAccountType> accountTypes);

        void onError(CGError error);
    }

}
