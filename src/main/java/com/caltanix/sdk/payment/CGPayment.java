/*
 * initialize copies the settings into fields and registers payment_domain_list with the domain
 * checker. The checker's callback later replaces paymentUrl with the endpoint that answered.
 * initialize then rebuilds the helpers from the adapter names. Other SDK code reads the settings
 * through the getters, reports results through sendResultToDelegate, and runs background work on
 * one shared cached thread pool. paymentUrl is written both by initialize and by that callback, so
 * whichever runs last decides its value.
 */
package com.caltanix.sdk.payment;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The payment module: CGSdk starts it with the "payment" section of the SDK config. It builds
 * the payment helpers named there by their names, keeps the payment settings, passes the
 * activity's resume and the user's login on to the helpers, and turns the helpers' results into
 * the game's Delegate calls.
 */
public class CGPayment extends BaseModule {

    private static final String LOG_TAG = CGPayment.class.getSimpleName();
    private static final CGPayment instance = new CGPayment();

    /** How many WeChat payments in a row before Alipay is no longer recommended; 0: no count. */
    public static int WECHAT_PAYMENT_THRESHOLD_PARAM = 0;

    /**
     * Kept in config order and emptied on every initialize.
     */
    private final Map<String, BasePaymentHelper> paymentHelpers = new LinkedHashMap<String, BasePaymentHelper>();
    /**
     * A cached pool makes threads on demand and reuses idle ones, so tasks from addThreadPool run
     * concurrently in no set order.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Replaced as a whole by initialize; an empty list when the key is missing.
     */
    private List<String> recommendAdapters = new ArrayList<String>();
    private boolean reviewMode;
    private boolean sendReyunPaymentEvent;
    private String paymentUrl = "";
    /**
     * The first entry of payment_domain_list; it stays the same even after the checker picks
     * another endpoint.
     */
    private String paymentFirstDomainUrl = "";
    private String reviewUrl = "";
    private Delegate delegate;

    /**
     * Each value selects one Delegate method in sendResultToDelegate and fixes the number and
     * types of args it expects.
     */
    public enum ResultType {
        PAYINITSUCCESS, PAYINITFAIL, PURCHASEFAIL, PURCHASESUCCESS, PURCHASESUCCESSWITHPROVIDERID, ONCREATEORDERIDCOMPLETE
    }

    public enum PaymentClickType {
        unknown, normal
    }

    /** What the game is told about payment. */
    public interface Delegate {
        void onInitializeSuccess(String message);

        void onInitializeError(CGError error);

        void onPurchaseSuccess(String productId, String cpBizInfo);

        void OnPurchaseSuccessWithOrderId(String productId, String orderId);

        void onPurchaseError(CGError error);

        void onOrderInfoSuccess(String orderInfo, String productId);

        void onOrderInfoError(CGError error);

        void onCreateOrderIdComplete(String productId, String orderId, String throughCargo);

        void onCheckOnGoingSubScriptOrder(String message);
    }

    public interface NetworkCallback {
        void success(String result);

        void fail(CGError error);
    }

    public static CGPayment getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // A key missing from the config falls back to its default, so calling initialize again
        // resets any setting the new config leaves out.
        reviewMode = config.optBoolean("review_mode", false);
        sendReyunPaymentEvent = config.optBoolean("send_reyun_payment_event", false);
        WECHAT_PAYMENT_THRESHOLD_PARAM = config.optInt("wechat_payment_threshold", 0);
        paymentUrl = config.optString("payment_url", "");
        reviewUrl = config.optString("review_url", "");
        recommendAdapters = strings(config.optJSONArray("recommend_adapters"));
        List<String> domains = strings(config.optJSONArray("payment_domain_list"));
        // With no domain list nothing is registered, and paymentUrl stays as payment_url gave it.
        if (!domains.isEmpty()) {
            paymentFirstDomainUrl = domains.get(0);
            CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(new CGDomainConnectivityInfo(domains,
                    CGNormalReportLog.PAYMENT_MODULE, (error, endPoint, module) -> {
                        if (error == null) {
                            paymentUrl = endPoint;
                        }
                    }));
        }
        // Emptied first, so a second initialize drops helpers that are no longer listed.
        paymentHelpers.clear();
        for (String adapter : strings(config.optJSONArray("adapters"))) {
            String name = adapter.toLowerCase(Locale.getDefault());
            try {
                // For example, "Alipay" becomes "alipay" and then
                // com.caltanix.sdk.payment.alipay.CGAlipayHelper.
                BasePaymentHelper helper = (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(
                        String.format("com.caltanix.sdk.payment.%s.CG%c%sHelper", name, Character.toUpperCase(name.charAt(0)), name.substring(1)),
                        "getInstance", null);
                // getJSONObject throws when the helper has no section. The catch below then logs
                // it and leaves it out, whereas marketing adapters get an empty config instead.
                helper.initialize(config.getJSONObject(name));
                paymentHelpers.put(name, helper);
            } catch (Exception e) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, name + " payment helper failed to start: " + e);
            }
        }
        // Set even when every helper failed to start.
        moduleInitialized = true;
    }

    /**
     * A null array gives an empty list, and entries that are not strings come back as text, so 5
     * becomes "5".
     */
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /** Tells the game a result; with no delegate it goes nowhere. */
    public void sendResultToDelegate(ResultType type, Object... args) {
        // Checked before args is touched, so with no delegate even wrong args go unnoticed.
        if (delegate == null) {
            return;
        }
        // args are read by position and cast unchecked, so too few arguments throw
        // ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
        // PURCHASESUCCESS takes productId and cpBizInfo; ONCREATEORDERIDCOMPLETE takes productId,
        // orderId and throughCargo.
        switch (type) {
            case PAYINITSUCCESS:
                delegate.onInitializeSuccess((String) args[0]);
                break;
            case PAYINITFAIL:
                delegate.onInitializeError((CGError) args[0]);
                break;
            case PURCHASEFAIL:
                delegate.onPurchaseError((CGError) args[0]);
                break;
            case PURCHASESUCCESS:
                delegate.onPurchaseSuccess((String) args[0], (String) args[1]);
                break;
            case PURCHASESUCCESSWITHPROVIDERID:
                delegate.OnPurchaseSuccessWithOrderId((String) args[0], (String) args[1]);
                break;
            case ONCREATEORDERIDCOMPLETE:
                delegate.onCreateOrderIdComplete((String) args[0], (String) args[1], (String) args[2]);
                break;
        }
    }

    public Map<String, BasePaymentHelper> getPaymentHelpers() {
        // The live map, not a copy, so callers see what a later initialize puts in it.
        return paymentHelpers;
    }

    public List<String> getRecommendAdapters() {
        return recommendAdapters;
    }

    public boolean isReviewMode() {
        return reviewMode;
    }

    public boolean isSendReyunPaymentEvent() {
        return sendReyunPaymentEvent;
    }

    /** The payment server's base URL, ending in "/"; "" when none is set. */
    public String getPaymentUrl() {
        return paymentUrl;
    }

    public String getPaymentFirstDomainUrl() {
        return paymentFirstDomainUrl;
    }

    /** The review build's fake-pay URL. */
    public String getReviewUrl() {
        return reviewUrl;
    }

    /** After a transport error: the payment domains are checked again. */
    public void retryCheckPaymentDomain() {
        // The new result arrives through the callback registered in initialize, which is the only
        // path that changes paymentUrl.
        CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.PAYMENT_MODULE);
    }

    public void addThreadPool(Runnable runnable) {
        // Returns right away; the task runs later on a pool thread.
        threadPool.execute(runnable);
    }

    /** The BI "payment" event that carries these purchase properties. */
    public JsonObject createBaseDataToBiPayment(JsonObject properties) {
        JsonObject event = new JsonObject();
        event.addProperty("event", "payment");
        event.addProperty("app_id", CGBi.getAppTag());
        event.addProperty("data_version", CGBi.getDataVersion());
        // ts is epoch milliseconds sent as text, not as a number.
        event.addProperty("ts", String.valueOf(System.currentTimeMillis()));
        event.addProperty("session_id", CGSDKBiSession.getSessionId());
        // The logged-in player's id, which can be null before login.
        event.addProperty("user_id", ContextConstantUtils.getUserId());
        event.add("properties", properties);
        return event;
    }

    @Override
    public void onResume() {
        // Forwarded in the order the helpers were configured.
        for (BasePaymentHelper helper : paymentHelpers.values()) {
            helper.onResume();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (BasePaymentHelper helper : paymentHelpers.values()) {
            helper.onUserLogin(userId);
        }
    }
}
