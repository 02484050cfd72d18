/*
 * Runs WeChat in-app payment for the SDK's payment module through one shared instance. initialize
 * registers the WeChat API from a config object. buy then either asks the payment server for
 * signed order data and hands it to the WeChat app, or, in review mode, posts to the FAKE_PAY
 * endpoint and reports the server's answer directly. WeChat's result comes back through
 * wechatResponse, and onResume reports an unknown result if the user returns while a payment is
 * still marked as running. productId, throughCargo, orderId and amount live in fields between
 * these calls, so each purchase overwrites the previous one's values, and every outcome goes to
 * CGPayment's delegate via sendResult.
 */
package com.caltanix.sdk.payment.wechat;

import static com.caltanix.sdk.utils.LogUtils.CGLog.LogType.rum;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.CGPaymentError;
import com.caltanix.sdk.payment.cn.CGPaymentCNHelper;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGWechatHelper extends BasePaymentHelper {
    private static String LOG_TAG = "CGWechatHelper";
    /**
     * Created in initialize once APP_ID is non-empty; buyToWX calls sendReq on it, so purchases
     * depend on initialize having reached that point.
     */
    public IWXAPI api;
    public String APP_ID = null;//微信支付appId
    /**
     * Sent as the appid parameter to the payment server in both getOrderId and buyReview, separate
     * from APP_ID, which goes to WeChat.
     */
    private String paymentAppId = null;//payment Server的appId
    private String productId = null;
    private String throughCargo = null;
    /**
     * Filled from the server response's extra_data and reported in the EVENT_PURCHASE event; it is
     * overwritten only when extra_data is present and non-empty, otherwise the last purchase's
     * value stays.
     */
    private String amount = "";
    /**
     * Built in initialize from payment_server_url; getPaymentServerUrl may append a trailing slash
     * to it in place.
     */
    public String paymentServerUrl = null;
    private static String FAKE_PAY = "payment/fake_pay/";
    private static String WECHAT_SIGN_DATA = "payment/wechat_sign_data/";
    /**
     * Compared against the errCode handed to wechatResponse: 0 means success and -2 cancel; any
     * value other than these two falls into the failure branch.
     */
    private static int PAY_SUCCESS = 0;
    private static int PAY_ERROR = -1;
    private static int PAY_CANCEL = -2;
    private static String REQUEST_OK = "ok";
    private static String REQUEST_ERROR = "error";
    /**
     * Set from the server's order_id and read again by wechatResponse and onResume after the
     * WeChat round trip.
     */
    private String orderId = "";
    /**
     * True from just before the WeChat request until wechatResponse or onResume clears it;
     * onResume uses it to detect a return without a WeChat result.
     */
    public boolean isPaying = false;

    /**
     * The private constructor plus the holder class make getInstance the only source of the
     * helper; the holder class, and with it the instance, is loaded on the first getInstance call.
     */
    private CGWechatHelper() {}

    private static class SINGLE {
        private static CGWechatHelper INSTANCE = new CGWechatHelper();
    }

    public static CGWechatHelper getInstance() {
        return SINGLE.INSTANCE;
    }

    /**
     * Reads the app ids and server URL from the config and registers with WeChat; the helper
     * counts as ready only if every step passes.
     */
    @Override
    public void initialize(JSONObject paymentConfig) throws Exception {
        // Once the flag is set, later calls return at once, so a changed config has no effect; if
        // an earlier call returned before setting it, the next call runs the whole setup again.
        if (helperInitialized) return;

        // get paymentConfig;
        APP_ID = paymentConfig.getString("app_id");
        paymentAppId = paymentConfig.getString("payment_app_id");
        if (paymentConfig.has("payment_server_url")) {
            paymentServerUrl = paymentConfig.getString("payment_server_url");
            // Appending "/wechat_sign_data/" and then removing "payment/wechat_sign_data/" strips
            // a trailing "payment" segment: a value ending in "/payment" ends in "/" afterwards,
            // while one ending in "/api" becomes ".../api/wechat_sign_data/". getOrderId later
            // appends WECHAT_SIGN_DATA to whatever base remains.
            paymentServerUrl = paymentServerUrl + "/wechat_sign_data/";
            if (!TextUtils.isEmpty(paymentServerUrl)) {
                paymentServerUrl = paymentServerUrl.replace(WECHAT_SIGN_DATA, "");
            }
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(rum).logs("payment config init = " + paymentConfig.toString()).build());

        // Returning here leaves helperInitialized false and api unset, so canMakePurchases reports
        // false.
        if (TextUtils.isEmpty(APP_ID)) {
            new Throwable("wechat appid  not set");
            return;
        }
        //通信模块
        api = WXAPIFactory.createWXAPI(ContextConstantUtils.getCurrentActivity(), null);
        // Registration with APP_ID must happen before any sendReq in buyToWX.
        api.registerApp(APP_ID);

        // Compares the installed WeChat's supported API level with the SDK's minimum for payments;
        // an older WeChat makes this false and initialization stops with the flag unset.
        final boolean isPaySupported = api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (!isPaySupported) {
            new Throwable("wechat version not support wechat pay");
            return;
        }

        helperInitialized = true;
    }

    /**
     * Returns null here; getOrderId builds its bi_data from CGPaymentCNHelper's implementation
     * instead.
     */
    @Override
    protected JsonObject createBaseDataToBiPayment(String itemCode, Object args) {
        return null;
    }

    /**
     * 获取payment的服务器地址
     * 优先 1.在sdk初始化的中 获取 2.后台开关获取的地址
     *
     * @return domain
     */
    private String getPaymentServerUrl() {
        // Priority is CGPayment's payment URL as given, then the local config URL (given a
        // trailing slash that is stored back into the field), then the first-domain URL, else "".
        // Callers append a path, so the empty result is their signal to fail. Example: a local
        // "X/" makes getOrderId post to "X/payment/wechat_sign_data/".
        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentUrl())) {
            return CGPayment.getInstance().getPaymentUrl();
        } else if (!TextUtils.isEmpty(paymentServerUrl)) {
            if (!paymentServerUrl.endsWith("/")) {
                paymentServerUrl += "/";
            }
            return paymentServerUrl;
        } else if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentFirstDomainUrl())) {
            return CGPayment.getInstance().getPaymentFirstDomainUrl();
        }
        return "";
    }

    private void sendResult(CGPayment.ResultType type, Object... object) {
        // With no delegate set, the result is dropped without any other report.
        if (CGPayment.getInstance().getDelegate() != null) {
            CGPayment.getInstance().sendResultToDelegate(type, object);
        }
    }

    /**
     * Reflects only the flag set by initialize: true after a non-empty app id and a WeChat version
     * that supports pay.
     */
    @Override
    public boolean canMakePurchases() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("wechat canMakePruchases:" + helperInitialized).build());
        return helperInitialized;
    }

    /**
     * @param productId
     * @Description 第一步请求serverid
     */
    public void buy(final String productId, final String appServId, final String throughCargo) {
        // Starts a purchase. productId and throughCargo are kept in fields because wechatResponse
        // and onResume build their errors from them after the asynchronous flow, so a second buy
        // before the first ends overwrites them. appServId is forwarded only on the non-review
        // path.
        this.productId = productId;
        this.throughCargo = throughCargo;
        // Review mode is read from CGPayment on each call.
        if (CGPayment.getInstance().isReviewMode()) {
            buyReview(productId, throughCargo);
        } else {
            getOrderId(productId, appServId, throughCargo);
        }
    }

    /**
     * Fills a PayReq from the server's sign data, whose keys are lowercase (appid, partnerid,
     * prepayid, noncestr, timestamp, package, sign), and hands it to the WeChat app.
     */
    private void buyToWX(final JSONObject signData) {
        final PayReq req = new PayReq();
        try {
            // Every field is read before isPaying is set, so a missing key jumps to the catch with
            // isPaying still false, and onResume sends no second failure.
            req.appId = signData.getString("appid");
            req.partnerId = signData.getString("partnerid");
            req.prepayId = signData.getString("prepayid");
            req.nonceStr = signData.getString("noncestr");
            req.timeStamp = signData.getString("timestamp");
            req.packageValue = signData.getString("package");
            req.sign = signData.getString("sign");

            // Paying from here on: a return without WeChat's result is reported by onResume.
            isPaying = true;
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
            final CGError error = CGPaymentError.WechatPayFailed();
            error.setPaymentError(new CGError.PaymentError(productId, throughCargo,orderId ));
            error.setExtra(e.getMessage());
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
        }
    }

    /**
     * Requests an order and its WeChat sign data from the payment server and continues into
     * buyToWX on success; each failure path ends in one PURCHASEFAIL to the delegate.
     */
    private void getOrderId(final String productId, final String appServId, final String throughCargo) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", paymentAppId);
        params.put("uid", ContextConstantUtils.getUserId());
        params.put("product_id", productId);
        params.put("through_cargo", throughCargo);
        // bi_data carries the JSON built by CGPaymentCNHelper for the "wechatiap" tag, sent as a
        // string.
        params.put("bi_data", CGPaymentCNHelper.getInstance().createBaseDataToBiPayment(productId,"wechatiap").toString());

        // id_card is sent only when a non-empty value is stored locally.
        String id_card = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "id_card", "");
        if (!TextUtils.isEmpty(id_card)) {
            params.put("id_card", id_card);
        }

        if (!TextUtils.isEmpty(appServId)) {
            params.put("appservid", appServId);
        }
        // The stored integer is sent as text, "0" when nothing is stored.
        params.put("verify_status",String.valueOf(LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 0)));

        // The copy keeps id_card out of the log while the request itself still sends it.
        Map<String, String> logParams = new HashMap<>(params);
        logParams.remove("id_card");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(rum).logs("Buy sendRequest parameters = " + logParams.toString()).build());

        // A new Volley queue is created and started for each call.
        RequestQueue requestQueue = Volley.newRequestQueue(ContextConstantUtils.getCurrentActivity());
        String paymentServerUrl = getPaymentServerUrl();
        // Built before the request so the URL check and both listeners share one PaymentError for
        // this product and cargo.
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);

        if (TextUtils.isEmpty(paymentServerUrl)) {
            final CGError error = CGPaymentError.PaymentOrderUrlError();
            error.setPaymentError(paymentError);
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        } else {
            // log
            paymentServerUrl = paymentServerUrl + WECHAT_SIGN_DATA;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(rum).logs("paymentServerUrl = " + paymentServerUrl).build());
        }
        CGJsonRequest jsObjRequest = new CGJsonRequest(paymentServerUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                paymentError.setOriginalResponse(response.toString());
                // Default error for the catch path, so any exception while parsing the response
                // still reports UnsuccessfulPaymentResponsedata with the raw response attached.
                CGError error = CGError.UnsuccessfulPaymentResponsedata;
                error.setPaymentError(paymentError);
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(rum).logs("wechat response = " + response.toString()).build());

                    String status = response.optString("status");
                    String signData = response.optString("data");
                    // Success needs status "ok" and non-empty data; any other status, or "ok" with
                    // empty data, takes the failure branch.
                    if (REQUEST_OK.equals(status) && !TextUtils.isEmpty(signData)) {
                        orderId = response.optString("order_id") ;
                        // An "ok" response without order_id stops here, before WeChat is called.
                        if (TextUtils.isEmpty(orderId)){
                            error = CGPaymentError.PaymentOrderNoExistError();
                            error.setPaymentError(paymentError);
                            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                    .logLevel(CGLog.LogLevel.d)
                                    .logType(rum).logs("error:wechat orderid is empty" ).build());
                            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                            return;
                        } else {
                            // The order id reaches the delegate before the sign data is parsed, so
                            // a later parse failure still follows it with a PURCHASEFAIL.
                            sendResult(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, productId, orderId, throughCargo);
                        }
                        // extra_data is itself a JSON string; only its amount is used.
                        if (response.has("extra_data")) {
                            String extraData = response.optString("extra_data", "");
                            if (!TextUtils.isEmpty(extraData)) {
                                JSONObject extraDataJson = new JSONObject(extraData);
                                amount = extraDataJson.optString("amount");
                            }
                        }
                        JSONObject signDataJson = new JSONObject(signData);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(rum).logs("Request sent, try to consume purchase:" + signDataJson.toString()).build());

                        // Reports the order with currency CNY and the amount read above, or the
                        // earlier amount when this response had none.
                        CGPaymentCNHelper.getInstance().setOrderByReyun(orderId,"CNY",amount);

                        buyToWX(signDataJson);
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(rum).logs("Failed to send request" ).build());

                        JSONObject commonEventData = new JSONObject();
                        try {
                            commonEventData.put("error_original", "server");
                            commonEventData.put("errorMessage", "request server get wrong response");
                            commonEventData.put("type", "wechat");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CGDataControl.logPayment("", "", "", null, commonEventData);

                        // On failure, data is expected to hold a JSON string with code and
                        // message; for example, code "1001" gives createUnKnowError(1001,
                        // message). A missing key or a non-numeric code throws into the catch,
                        // which reports the default error instead.
                        if (!TextUtils.isEmpty(signData)) {
                            JSONObject jsonObject = new JSONObject(signData);
                            final String code = jsonObject.getString("code");
                            final String message = jsonObject.getString("message");
                            error = CGError.createUnKnowError(Integer.parseInt(code), message);
                        }
                        error.setPaymentError(paymentError);
                        sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                    }
                } catch (Exception e) {

                    // Logged as a parse failure rather than as the server's own error.
                    JSONObject commonEventData = new JSONObject();
                    try {
                        commonEventData.put("error_original", "server");
                        commonEventData.put("errorMessage", "request server response json resolve fail");
                        commonEventData.put("type", "wechat");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    CGDataControl.logPayment("", "", "", null,commonEventData);
                    sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(rum).logs("request error: " + error).build());
                // Asks CGPayment to recheck the payment domain before reporting the connection
                // failure.
                CGPayment.getInstance().retryCheckPaymentDomain();
                final CGError cgError = CGError.FailedToConnectToAccountServer;
                cgError.setPaymentError(paymentError);
                sendResult(CGPayment.ResultType.PURCHASEFAIL, cgError);
            }
        });
        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        extendedParameters.subModuleName = CGNormalReportLog.WECHAT_PAY_MODULE;
        jsObjRequest.setNetworkExtendedParameters(extendedParameters);
        // Volley waits 10 s on the first attempt and allows one retry with backoff 1, so the retry
        // waits up to 20 s; at most two attempts are made.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // The signature is computed from the same params map that is sent, so every parameter must
        // be in place before this line.
        jsObjRequest.setAuth(EncryptionUtils.makeSignatureV3(params));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Review-mode purchase: posts the order to a server endpoint and takes its answer as the final
     * result without starting WeChat, so isPaying is never set on this path.
     */
    private void buyReview(String productId, final String throughCargo) {
        Map<String, String> params = new HashMap<>();
        params.put("appid", paymentAppId);
        params.put("uid", ContextConstantUtils.getUserId());
        params.put("product_id", productId);
        params.put("through_cargo", throughCargo);

        String id_card = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "id_card", "");
        if (!TextUtils.isEmpty(id_card)) {
            params.put("id_card", id_card);
        }

        Map<String, String> logParams = new HashMap<>(params);
        logParams.remove("id_card");
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(rum).logs("Buy sendRequest parameters = " + logParams.toString()).build());


        RequestQueue requestQueue = Volley.newRequestQueue(ContextConstantUtils.getCurrentActivity());

        // The priority differs from getPaymentServerUrl: payment URL plus FAKE_PAY, then the
        // review URL as given, then first-domain URL plus FAKE_PAY; the local config URL is not
        // used.
        String reviewServerUrl = "";
        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentUrl())) {
            reviewServerUrl = CGPayment.getInstance().getPaymentUrl() + FAKE_PAY;
        } else if (!TextUtils.isEmpty(CGPayment.getInstance().getReviewUrl())) {
            reviewServerUrl = CGPayment.getInstance().getReviewUrl();
        } else if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentFirstDomainUrl())) {
            reviewServerUrl = CGPayment.getInstance().getPaymentFirstDomainUrl() + FAKE_PAY;
        }
       final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);

        if (TextUtils.isEmpty(reviewServerUrl)) {
            final CGError error = CGPaymentError.PaymentOrderUrlError();
            error.setPaymentError(paymentError);
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logType(rum).logs("reviewServerUrl = " + reviewServerUrl).build());
        }

        CGJsonRequest jsObjRequest = new CGJsonRequest(reviewServerUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CGError error = CGError.UnsuccessfulPaymentResponsedata;
                try {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(rum).logs("review response = " + response.toString()).build());
                    String status = response.optString("status");
                    final String data = response.optString("data");
                    // order_id is reported whenever non-empty, before and regardless of status, so
                    // a failed review can still announce an order id.
                    orderId = response.optString("order_id");
                    if (!TextUtils.isEmpty(orderId)){
                        sendResult(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, productId, orderId,throughCargo);
                    }
                    if (REQUEST_OK.equals(status)) {
                        // Offline games get productId with the stored cargo; others get productId
                        // with orderId.
                        if (ContextConstantUtils.IS_OFFLINE_GAMES) {//单机 直接发商品
                            sendResult(CGPayment.ResultType.PURCHASESUCCESS, productId, CGWechatHelper.this.throughCargo);
                        } else {
                            sendResult(CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, orderId);
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(rum).logs("Failed to send request").build());

                        JSONObject commonEventData = new JSONObject();
                        try {
                            commonEventData.put("error_original", "server");
                            commonEventData.put("errorMessage", "request server get wrong response");
                            commonEventData.put("type", "review");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CGDataControl.logPayment("", "", "", null, commonEventData);

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject jsonObject = new JSONObject(data);
                            final String code = jsonObject.getString("code");
                            final String message = jsonObject.getString("message");
                            error = CGError.createUnKnowError(Integer.parseInt(code), message);
                        }

                        // amount is parsed here only on the failure path.
                        if (response.has("extra_data")) {
                            String extraData = response.optString("extra_data", "");
                            if (!TextUtils.isEmpty(extraData)) {
                                JSONObject extraDataJson = new JSONObject(extraData);
                                amount = extraDataJson.optString("amount");
                            }
                        }
                        error.setPaymentError(paymentError);
                        sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                    }
                } catch (Exception e) {
                    JSONObject commonEventData = new JSONObject();
                    try {
                        commonEventData.put("error_original", "server");
                        commonEventData.put("errorMessage", "request server response json resolve fail");
                        commonEventData.put("type", "review");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    CGDataControl.logPayment("", "", "", null, commonEventData);
                    error.setPaymentError(paymentError);
                    sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(rum).logs("request error: " + error).build());
                CGPayment.getInstance().retryCheckPaymentDomain();
                final CGError cgError = CGError.FailedToConnectToAccountServer;
                cgError.setPaymentError(paymentError);
                sendResult(CGPayment.ResultType.PURCHASEFAIL, cgError);
            }
        });

        NetworkExtendedParameters extendedParameters = new NetworkExtendedParameters();
        extendedParameters.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        extendedParameters.subModuleName = CGNormalReportLog.WECHAT_PAY_MODULE;
        jsObjRequest.setNetworkExtendedParameters(extendedParameters);
        // Same timeout and single retry as getOrderId.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * @param errCode 微信回调结果
     * @Description 微信支付回调
     */
    public void wechatResponse(int errCode) {
        // Maps WeChat's result code for the payment started in buyToWX to one delegate result,
        // using the productId, throughCargo and orderId stored earlier.
        CGError.PaymentError paymentError =  new CGError.PaymentError(productId, throughCargo,orderId);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logType(rum).logs("wechatResponse:" + errCode).build());
        if (PAY_CANCEL == errCode) {
            final CGError error = CGPaymentError.WechatCancel();
            error.setPaymentError(paymentError);
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
        } else if (PAY_SUCCESS == errCode) {
            // Success raises CGPaymentCNHelper's WeChat pay count before the delegate is told.
            CGPaymentCNHelper.getInstance().addWechatPayCount();
            // The same split as in buyReview: offline games get productId and throughCargo, others
            // productId and orderId.
            if (ContextConstantUtils.IS_OFFLINE_GAMES) {//单机 直接发商品
                sendResult(CGPayment.ResultType.PURCHASESUCCESS, productId,
                        throughCargo);
            } else {
                sendResult(CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, orderId);
            }
            // The event uses productId as both type and name, and the amount from the last server
            // response.
            Map<String, String> hashMap = new HashMap<>();
            hashMap.put("type", productId);
            hashMap.put("name", productId);
            hashMap.put("orderId", orderId);
            hashMap.put("channel", "wechat");
            hashMap.put("currency", "CNY");
            hashMap.put("amount", amount);
            hashMap.put("status", "1");
            CGDataControl.logCommonEvent("EVENT_PURCHASE", hashMap);
        } else {
            // Any code other than 0 and -2 ends here and is logged with WeChat's raw code as the
            // third-party error code.
            final CGError error = CGPaymentError.WechatPayFailed();
            error.setPaymentError(paymentError);
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
            JSONObject commonEventData = new JSONObject();
            try {
                commonEventData.put("error_original", "wechat");
                commonEventData.put("errorMessage", "wechat pay error");
                commonEventData.put("type", "wechat");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            CGDataControl.logPayment("", "", "", null, commonEventData);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                    .subModule(CGNormalReportLog.WECHAT_PAY_MODULE)
                    .logType(rum)
                    .logLevel(CGLog.LogLevel.e)
                    .thirdSdkErrorCode(String.valueOf(errCode))
                    .errorCode(error.getErrCode())
                    .logs("Wechat Pay Failed:" + error.toJsonString())
                    .build());

        }
        // Cleared on every path so onResume sends no second result for this payment.
        isPaying = false;
    }

    /**
     * Runs when the host activity resumes, including after the WeChat app hands control back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Still true means control came back without wechatResponse having run; the flag is
        // cleared first so only one PayUnknown is sent. If WeChat's callback arrives after this,
        // the delegate receives this failure and then wechatResponse's result as well.
        if (isPaying) {//return Activity close
            isPaying = false;
            CGError error = CGPaymentError.PayUnknown();
            error.setPaymentError(new CGError.PaymentError(productId, throughCargo,orderId));
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
        }
    }
}
