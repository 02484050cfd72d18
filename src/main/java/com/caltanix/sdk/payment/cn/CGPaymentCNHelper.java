/*
 * Routes in-app purchases for the domestic market to a media-channel helper, a WeChat helper or an
 * Alipay helper, depending on the IS_MEDIA_CN flag and the type the caller picks. Every outcome,
 * whether init success or failure or a failed purchase, is reported through
 * CGPayment.sendResultToDelegate rather than returned, so a delegate should be set before
 * startHelper or buy is called. A buy call hops to the UI thread and, outside media mode, shows a
 * PaymentShowWindow or goes straight to buyWithType. A persisted WeChat pay counter, active only
 * when CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM is nonzero, decides whether Alipay is recommended.
 * createBaseDataToBiPayment assembles a BI payment event from user, device and stored values.
 */
package com.caltanix.sdk.payment.cn;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.CGPaymentError;
import com.caltanix.sdk.payment.ListUtils;
import com.caltanix.sdk.payment.alipay.CGAlipayHelper;
import com.caltanix.sdk.payment.cn.view.PaymentShowWindow;
import com.caltanix.sdk.payment.cnmedia.CGCnmediaHelper;
import com.caltanix.sdk.payment.wechat.CGWechatHelper;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.view.UIUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.List;

/**
 * Stateless apart from the shared singleton; the payment state it reads lives in CGPayment,
 * ContextConstantUtils and local storage.
 */
public class CGPaymentCNHelper {

    private static final String LOG_TAG = "CGPaymentCNHelper";

    /**
     * Only wechat and zfb start a purchase in buyWithType; ui matches no action there and returns
     * without any delegate callback.
     */
    public enum PayType {
        ui,
        wechat,
        zfb
    }

    /**
     * Eagerly built singleton; the private constructor below keeps getInstance the only access.
     */
    private static final CGPaymentCNHelper instance = new CGPaymentCNHelper();

    public static CGPaymentCNHelper getInstance() {
        return instance;
    }

    /**
     * Forwards to CGPayment, which owns the delegate that every result from this helper is sent
     * to.
     */
    public void setDelegate(CGPayment.Delegate delegate){
        CGPayment.getInstance().setDelegate(delegate);
    }

    /**
     * In media mode only the media helper decides; otherwise either WeChat or Alipay being ready
     * is enough, so a device with only Alipay ready still returns true.
     */
    public boolean canMakePurchases() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            return CGCnmediaHelper.getInstance().canMakePurchases();
        }
        return CGWechatHelper.getInstance().canMakePurchases()
                || CGAlipayHelper.getInstance().canMakePurchases();
    }

    private CGPaymentCNHelper() {

    }

    public void startHelper(List<String> productIdList) {
        // Strips empty entries from the caller's list in place, before either branch uses it.
        ListUtils.removeEmptyStrings(productIdList);
        if (ContextConstantUtils.IS_MEDIA_CN) {
            CGCnmediaHelper.getInstance().startHelper(productIdList);
        } else {
            //* 国内
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                            .logs("canMakePurchases()："+canMakePurchases()).build());
            // Outside media mode the product list is not used; init success is simply whether
            // WeChat or Alipay can make purchases right now. canMakePurchases is evaluated twice,
            // once for the log line and once here.
            if (canMakePurchases()) {
                CGPayment.getInstance().sendResultToDelegate(
                        CGPayment.ResultType.PAYINITSUCCESS,"");
            } else {
                CGError error = CGError.PaymentSdkInitFailed;
                CGPayment.getInstance().sendResultToDelegate(
                        CGPayment.ResultType.PAYINITFAIL,error);
            }
        }
    }

    /**
     * Passes an order to the marketing helper only when CGPayment asks for these events to be
     * sent.
     */
    public void setOrderByReyun(String transactionId,String currency, String amount) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                        .logs("setOrderByReyun( " + transactionId + ", "+ currency +"，" + amount + " )").build());
        if (CGPayment.getInstance().isSendReyunPaymentEvent()) {
            // An empty or null amount is turned into "0" so parseFloat gets a number; a
            // non-numeric amount still throws NumberFormatException, which the catch below
            // swallows.
            if (TextUtils.isEmpty(amount)) {
                amount = "0";
            }
            try {
                // The marketing class is looked up by name at runtime, so if it is absent or the
                // call fails the exception is caught and the order is simply not forwarded.
                Object reyunInstance = ReflectionUtils.invokeStaticMethod(
                        "com.caltanix.sdk.marketing.reyun.CGReyunHelper",
                        "getInstance", null);
                ReflectionUtils.invokeInstanceMethod(reyunInstance, "setOrder", new Class[]{String.class,String.class,Float.class}, transactionId, currency, Float.parseFloat(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void buyWithType(String productId, String serverId, String throughCargo, PayType type) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                        .logs("buy( " + productId + ", " + throughCargo + "，" + type + " )").build());
        // Built up front so the failure branches can attach the product id and pass-through cargo
        // to their error.
        CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);

        // Purchases are refused before any payment type is checked when ID verification has not
        // passed; the delegate gets PURCHASEFAIL with the PaymentGuessLimit error.
        if (!ContextConstantUtils.isIdCardVerify()) {
            CGPayment.getInstance().sendResultToDelegate(
                    CGPayment.ResultType.PURCHASEFAIL, CGPaymentError.PaymentGuessLimit()
            );
            return;
        }
        switch (type){
            case ui:
                break;
            case zfb:
                //* check payment enable
                if (CGAlipayHelper.getInstance().canMakePurchases()) {
                    CGAlipayHelper.getInstance().buy(productId, serverId, throughCargo);
                } else {
                    CGError error = CGPaymentError.AlipayPayFailed();
                    error.setExtra("支付宝未初始化");
                    error.setPaymentError(paymentError);
                    CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL,error);
                }
                break;
            case wechat:
                // isReviewMode() lets the WeChat purchase go ahead even when the helper reports it
                // cannot make purchases.
                if (CGWechatHelper.getInstance().canMakePurchases()||CGPayment.getInstance().isReviewMode()) {
                    CGWechatHelper.getInstance().buy(productId, serverId, throughCargo);
                } else {
                    // The extra explanation depends on why WeChat is unavailable: a null api means
                    // the module was never set up, otherwise the app is checked for installation.
                    // If the api exists and the app is installed, the error is sent with no extra
                    // text.
                    IWXAPI api = CGWechatHelper.getInstance().api;
                    CGError error = CGPaymentError.WechatPayFailed();
                    if (api==null) {
                        error.setExtra("微信模块未初始化");
                    } else if (!api.isWXAppInstalled()) {
                        error.setExtra("微信应用未安装");
                    }
                    error.setPaymentError(paymentError);
                    CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL,error);
                }
                break;
        }
    }

    /**
     * Convenience overload that passes a null server id to the three-argument buy.
     */
    public void buy(String productId, String throughCargo) {
        buy(productId, null, throughCargo);
    }

    /**
     * Entry point for a purchase; control continues asynchronously on the UI thread, so this
     * returns before any result reaches the delegate.
     */
    public void buy(final String productId, final String serverId, final String throughCargo) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                        .logs("showBuy( " + productId + ", " + throughCargo + " )").build());
        // Assumes a current activity exists, since the window and the UI-thread hop both depend on
        // it.
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ContextConstantUtils.IS_MEDIA_CN) {
                    CGCnmediaHelper.getInstance().buy(productId,serverId,throughCargo);
                } else {
                    // Without isReviewMode() the user chooses the payment type in a window, which
                    // presumably calls buyWithType later.
                    if (CGPayment.getInstance().isReviewMode()) {
                        // In review mode the selection window is skipped and WeChat is used
                        // directly.
                        CGPaymentCNHelper.this.buyWithType(productId, serverId,throughCargo,PayType.wechat);
                    } else {
                        // Scale factor is set from the active context before the window is built,
                        // so the window is laid out with it.
                        UIUtils.setScaleFactor(ContextConstantUtils.getActiveContext());
                        PaymentShowWindow window = new PaymentShowWindow(productId,serverId,throughCargo);
                        // The activity's content view serves as the anchor, and the window is
                        // centred on it with no offset.
                        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                        window.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    }
                }
            }
        });
    }


    /**
     * Returns 1 or 0 rather than a boolean, because the value is placed as a number in the BI
     * event. A missing or non-Boolean stored value makes the cast throw; the catch logs it and 0
     * is returned.
     */
    public int isSdkReportEnable() {
        int report = 0;
        try {
            Object sdk_report = ContextConstantUtils.getNormalKV("attribution_channels_initialization_status");
            report = (Boolean)(sdk_report)?1:0;
        } catch (Exception e) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum)
                            .logs("start isSdkReportEnable error:" + e.getMessage()).build());
        }
        return report;
    }

    /**
     * Only the media-channel helper has pending-payment recovery; outside media mode this does
     * nothing.
     */
    public void tryCompleteUnFinishPayWithHands() {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            CGCnmediaHelper.getInstance().tryCompleteUnFinishPayWithHands();
        }
    }

    /**
     * The JSON string is parsed and handed to the media helper only in media mode; otherwise it is
     * ignored without logging.
     */
    public void setMediaChPayOrderParams(String payOrderParams) {
        if (ContextConstantUtils.IS_MEDIA_CN) {
            LogUtil.terminal(
                    LogUtil.LogType.d, null,
                    LOG_TAG, String.format("setCnMediaPayOrderParam:%s",payOrderParams));
            CGMediaChPayOrderParams cnMediaPayOrderParam =
                    CGMediaChPayOrderParams.jsonStrToObject(payOrderParams);
            CGCnmediaHelper.getInstance().setCnMediaPayOrderParam(cnMediaPayOrderParam);
        }
    }


    /**
     * A successful Alipay payment clears the WeChat counter only while it is still below the
     * threshold. Once the counter has reached the threshold it stays there until
     * logoutResetWechatPayCount clears it.
     */
    public void alipayPaySuccessResetWechatPayCount(){
        if (CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM == 0) {
            return;
        }
        if(getWechatPayCount() < CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM){
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),
                    "CGSDK_WECHAT_PAY_COUNT", 0);
        }
    }

    /**
     * Logout clears the counter unconditionally, unless the threshold is 0, which turns the whole
     * counter feature off.
     */
    public void logoutResetWechatPayCount(){
        if (CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM == 0) {
            return;
        }
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),
                    "CGSDK_WECHAT_PAY_COUNT", 0);

    }

    /**
     * Reports 0 when the feature is off, whatever is stored, so the callers below see a neutral
     * count.
     */
    public int getWechatPayCount(){
        if (CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM == 0) {
            return 0;
        }
        return LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(),"CGSDK_WECHAT_PAY_COUNT",0);
    }

    /**
     * Stops incrementing only once the count is above the threshold. With a threshold of 3 the
     * stored count goes 0, 1, 2, 3, 4 and then stays at 4, one past the threshold.
     */
    public void addWechatPayCount(){
        if (CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM == 0) {
            return;
        }
        int wechatPayCount = getWechatPayCount();
        if(wechatPayCount > CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM){
            return;
        }
        wechatPayCount = wechatPayCount + 1;
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(),"CGSDK_WECHAT_PAY_COUNT",wechatPayCount);
    }

    /**
     * With a threshold of 3, counts 0 to 2 return true and 3 or more return false. With the
     * feature off it is always true.
     */
    public boolean showAlipayRecommend(){
        if (CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM == 0) {
            return true;
        }
        return getWechatPayCount() < CGPayment.WECHAT_PAYMENT_THRESHOLD_PARAM;
    }

    /** Builds the BI payment event.
     * @param productId product id, also reported as the product name
     * @param channelType payment processor type
     * @return the event object, empty on failure
     */
    public JsonObject createBaseDataToBiPayment(String productId, String channelType) {
        // Returned as is, with no properties, if no current activity exists. Any exception or
        // Error later in the build returns a new empty object instead, so callers get either a
        // full event or an empty one.
        JsonObject event = new JsonObject();
        try {
            String deviceID = "";
            Object reyunDeviceId;
            // Device id comes from the marketing helper by reflection; a null result keeps it as
            // an empty string, while a failed lookup throws into the outer catch and empties the
            // whole event.
            reyunDeviceId = ReflectionUtils.invokeStaticMethod(
                    "com.caltanix.sdk.marketing.reyun.CGReyunHelper",
                    "getDeviceId", null);
            if (reyunDeviceId !=null) {
                deviceID = (String) reyunDeviceId;
            }
            Activity activity = ContextConstantUtils.getCurrentActivity();
            if (activity == null) {
                return event;
            }

            /**event entry*/
            event.addProperty("event", "payment");
            event.addProperty("app_id", CGBi.getAppTag());
            event.addProperty("data_version", CGBi.getDataVersion());
            long upDurationFromBoot = SystemUtil.getAppLiveTime();// ms
            long currentTimeMillis = System.currentTimeMillis();
            // Falls back to wall-clock time when the app live time is not positive.
            long ts = upDurationFromBoot <= 0 ? currentTimeMillis : upDurationFromBoot;
            event.addProperty("ts", ts);
            event.addProperty("session_id", CGSDKBiSession.getSessionId());
            // user info
            UserInfo userInfo = ContextConstantUtils.getCurrentUser();
            // Each user field is null when no user is logged in; user_id is then added as a JSON
            // null, while the optional fields below are left out.
            String uid = userInfo == null ? null : userInfo.getUid();
            event.addProperty("user_id", uid);
            String gameServerId = userInfo == null ? null : userInfo.getGameServerId();
            String level = userInfo == null ? null : userInfo.getLevel();
            String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
            String gameUserId = userInfo == null ? null : userInfo.getGameUserId();
            String appVersion = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);
            // properties
            JsonObject properties = new JsonObject();
            properties.addProperty("type", channelType);
            properties.addProperty("iap_product_id", productId);
            properties.addProperty("sdk_report_enable", isSdkReportEnable());
            properties.addProperty("iap_product_name", productId);
            properties.addProperty("payment_processor", channelType);
            properties.addProperty("android_id", CGSPrivacyDataManager.getInstance().getAndroidID());
            properties.addProperty("device", CGSPrivacyDataManager.getInstance().getDeviceName());
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("data_from", "android_phone");
            properties.addProperty("tag", ChannelUtil.getChannel(ContextConstantUtils.getCurrentActivity(),""));
            properties.addProperty("package_name", DeviceUtils.getPackageName(ContextConstantUtils.getCurrentActivity()));
            properties.addProperty("device_id", deviceID);
            String oaid = LocalStorageUtils.retrieve(activity, "dd_oaid_tag", "");
            properties.addProperty("oaid", oaid);
            properties.addProperty("mac", DeviceUtils.getMacAddress(ContextConstantUtils.getCurrentActivity()));
            properties.addProperty("backend_open_reyun_dot", 1);
            // email
            String email = userInfo == null ? null : userInfo.getEmail();
            if (!TextUtils.isEmpty(email)) {
                properties.addProperty("email", email);
            }
            // gameserver_id
            if (!TextUtils.isEmpty(gameServerId)) {
                properties.addProperty("gameserver_id", gameServerId);
            } else {
                String gsId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                        "CONTEXT_UTILS_RECENTLY_SERVERID", null);
                if (gsId != null) {
                    properties.addProperty("gameserver_id", gsId);
                }
            }
            // level
            if (!TextUtils.isEmpty(level)) {
                properties.addProperty("level", level);
            } else {
                String recentlyLevel = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                        "CONTEXT_UTILS_RECENTLY_LEVEL", null);
                if (recentlyLevel != null) {
                    properties.addProperty("level", recentlyLevel);
                }
            }
            // vip_level
            if (!TextUtils.isEmpty(vipLevel)) {
                properties.addProperty("vip_level", vipLevel);
            } else {
                String recentlyVipLevel = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(),
                        "CONTEXT_UTILS_RECENTLY_VIPLEVEL", null);
                if (recentlyVipLevel != null) {
                    properties.addProperty("vip_level", recentlyVipLevel);
                }
            }
            properties.addProperty("app_version", appVersion);
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
            // ip
            String ip = ContextConstantUtils.getExternalIp();
            if (!TextUtils.isEmpty(ip)) {
                properties.addProperty("ip", ip);
            }
            String gameLanguageCode = LanguageResourceUtils.getGameLanguageCode();// get from lanResCode
            // Language prefers the game's own language code and falls back to the system language.
            if (gameLanguageCode != null) {
                properties.addProperty("lang", gameLanguageCode);
            } else {
                String systemLanguage = RuntimeConstantsUtils.getLanguageCode();// get from system
                properties.addProperty("lang", systemLanguage);
            }
            if (!TextUtils.isEmpty(gameUserId)) {
                properties.addProperty("game_user_id", gameUserId);
            }
            long appFirstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());
            properties.addProperty("app_install_ts", appFirstInstallTime);
            // retrieve created_ts info
            appFirstInstallTime = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());
            String createTsInfo = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "created_ts", "");
            // created_ts is stored as JSON with fpid and created_ts fields. Its timestamp is used
            // only when fpid matches the current uid; a different or absent user falls back to the
            // first install time, or now if that is not positive. A stored value missing either
            // field throws and empties the event.
            if (!TextUtils.isEmpty(createTsInfo)) {
                Gson gson = new Gson();
                JsonObject createTsObj = gson.fromJson(createTsInfo, JsonObject.class);
                if (uid != null && uid.equals(createTsObj.get("fpid").getAsString())) {
                    properties.addProperty("install_ts", String.valueOf(createTsObj.get("created_ts").getAsLong()));
                } else {
                    // if userId changed, use system retrieve data
                    String appInstallTs;
                    if (appFirstInstallTime <= 0) {
                        appInstallTs = String.valueOf(System.currentTimeMillis());
                    } else {
                        appInstallTs = String.valueOf(appFirstInstallTime);
                    }
                    properties.addProperty("install_ts", appInstallTs);
                }
            } else {
                // With nothing stored under created_ts, install_ts is the first-launch time kept
                // by LocalStorageUtils.
                long firstLaunchTs = LocalStorageUtils.getFirstLaunchTs(ContextConstantUtils.getActiveContext());
                properties.addProperty("install_ts", firstLaunchTs);
            }
            properties.addProperty("time_zone", DeviceUtils.getCurrentTimeZone());
            properties.addProperty("os_sdk_number", Build.VERSION.SDK_INT);
            properties.addProperty("sha-1", DeviceUtils.getSHA1Signature(activity));
            // Failures here are caught separately, so a missing advertising-id source only drops
            // adid and is logged instead of discarding the event.
            try {
                // The stored id wins; the privacy manager is asked only when nothing non-empty is
                // stored.
                String adjustId = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "FP_MARKETING_ADJUST_ID", null);
                if (!TextUtils.isEmpty(adjustId)) {
                    properties.addProperty("adid", adjustId);
                } else {
                    adjustId = CGSPrivacyDataManager.getInstance().getAdjustId();
                    if (!TextUtils.isEmpty(adjustId)) {
                        properties.addProperty("adid", adjustId);
                    }
                }
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum,
                        LOG_TAG, String.format("ADJUST module not support(%s)",e.getLocalizedMessage()));
            }
            properties.addProperty("currency", "CNY");
            properties.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            properties.addProperty("ua", CGSPrivacyDataManager.getInstance().getUserAgent());
            properties.addProperty("install_source", StringUtils.convertNullToEmpty(CGBi.getInstance().getInstallSource()));
            Object installChannelid = ContextConstantUtils.getNormalKV("install_channelid");
            // Always present, as an empty string when the stored value is null, otherwise its
            // string form.
            properties.addProperty("install_channelid", installChannelid != null ? String.valueOf(installChannelid) : "");
            event.add("properties", properties);
        } catch (Exception e) {
            e.printStackTrace();
            return new JsonObject();
        } catch (Error error) {
            error.printStackTrace();
            return new JsonObject();
        }
        return event;
    }

}
