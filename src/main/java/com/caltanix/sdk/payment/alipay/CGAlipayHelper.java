/*
 * Runs an Alipay purchase in two stages. First, a signed Volley request to the payment server
 * returns sign data and an order id. Then the Alipay PayTask runs with that data on a worker
 * thread, and its result comes back through a main-looper Handler. Each outcome reaches the
 * CGPayment delegate through sendResult as an order-created, success or failure result. The single
 * instance keeps productId, throughCargo, orderId and amount in fields that buy and the server
 * response set and that the Handler reads later, so they hold the latest purchase's values;
 * initialize must succeed first because it supplies the app id and one source of the server URL.
 */
package com.caltanix.sdk.payment.alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGAlipayHelper extends BasePaymentHelper {
    private static String LOG_TAG = "CGAlipayHelper";
    private String productId = null;
    private static int PAY_SUCCESS = 0;
    private static int PAY_ERROR = -1;
    private static int PAY_CANCEL = -2;
    private String throughCargo = null;
    private String amount = "";

    public String mPaymentServerUrl = null;
    public String paymentAppId = null;
    private String orderId = "";
    /**
     * INSTANCE is built when getInstance first touches SINGLE, relying on JVM class initialization
     * to create it once.
     */
    private static class SINGLE {
        private static CGAlipayHelper INSTANCE = new CGAlipayHelper();
    }
    private CGAlipayHelper() {
    }
    public static CGAlipayHelper getInstance() {
        return SINGLE.INSTANCE;
    }
    private static final String ALIPAY_SIGN_DATA = "payment/alipay_sign_data/";
    @Override
    public void initialize(JSONObject callParams) throws Exception {
        // helperInitialized is set only after payment_app_id has been read, so a call that threw
        // earlier can be made again.
        if (helperInitialized) {
            // should not initialize this helper twice
            return;
        }

        if (callParams.has("payment_server_url")) {
            // The suffix is appended and then "payment/alipay_sign_data/" is cut out. A URL ending
            // in /payment, such as base/payment, becomes base/, while a URL with any other ending
            // keeps the added /alipay_sign_data/ suffix.
            mPaymentServerUrl = callParams.getString("payment_server_url") + "/alipay_sign_data/";
            if (!TextUtils.isEmpty(mPaymentServerUrl)) {
                mPaymentServerUrl = mPaymentServerUrl.replace(ALIPAY_SIGN_DATA, "");
            }
        }

        // getString throws JSONException when the key is missing, and initialize then exits
        // without marking the helper initialized.
        paymentAppId = callParams.getString("payment_app_id");

        helperInitialized = true;
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "CGAlipayHelper initialize");
    }

    /**
     * Picks the first non-empty of three sources: the URL CGPayment currently holds, then the one
     * from initialize, then CGPayment's first-domain URL. The initialize URL gets a trailing slash
     * in place so ALIPAY_SIGN_DATA can be appended directly. An empty result makes getOrderId fail
     * the purchase before any request is sent.
     */
    private String getPaymentServerUrl() {
        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentUrl())) {
            return CGPayment.getInstance().getPaymentUrl();
        } else if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            if (!mPaymentServerUrl.endsWith("/")) {
                mPaymentServerUrl = mPaymentServerUrl+"/";
            }
            return mPaymentServerUrl;
        } else if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentFirstDomainUrl())) {
            return CGPayment.getInstance().getPaymentFirstDomainUrl();
        }
        return "";
    }

    /**
     * Results are dropped without notice when no delegate is registered.
     */
    private void sendResult(CGPayment.ResultType resultType, Object... results) {
        if (CGPayment.getInstance().getDelegate() != null) {
            CGPayment.getInstance().sendResultToDelegate(resultType, results);
        }
    }

    /**
     * Availability here means only that initialize completed.
     */
    @Override
    public boolean canMakePurchases() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "alipay canMakePruchases:" + helperInitialized);
        return helperInitialized;
    }

    /**
     * productId and throughCargo are kept in fields because the Handler needs them after the
     * asynchronous payment ends; appservId is only forwarded to the server request.
     */
    public void buy(String productId, String appservId, String throughCargo) {
        this.productId = productId;
        this.throughCargo = throughCargo;
        getOrderId(productId, appservId, throughCargo);
    }
    private static String REQUEST_OK = "ok";
    private void getOrderId(final String productId, String appServerId, final String throughCargo) {
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("productId:%s,throughCargo:%s,amount:%s", productId, throughCargo, amount));
        // Shared by every failure path of this request, so each reported error carries the product
        // id and through cargo.
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo);
        String paymentServerUrl = getPaymentServerUrl();
        if (TextUtils.isEmpty(paymentServerUrl)) {
            CGError error = CGPaymentError.PaymentOrderUrlError();
            error.setPaymentError(paymentError);
            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("appid", paymentAppId);
        map.put("uid", ContextConstantUtils.getUserId());
        map.put("product_id", productId);
        map.put("through_cargo", throughCargo);

        // The ID card number is sent only when one is stored, and verify_status falls back to "0"
        // when no status is stored.
        String idCard = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "id_card", "");
        if (!TextUtils.isEmpty(idCard)) {
            map.put("id_card", idCard);
        }
        map.put("verify_status", String.valueOf(LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 0)));
        map.put("bi_data", CGPaymentCNHelper.getInstance().createBaseDataToBiPayment(productId,"alipay").toString());
        if (!TextUtils.isEmpty(appServerId)) {
            map.put("appservid", appServerId);
        }

        final String url = paymentServerUrl + ALIPAY_SIGN_DATA;
        // The log copy drops id_card so the identity number is not written to this log, while map
        // still carries it to the server.
        HashMap<String, String> logMap = new HashMap<>(map);
        logMap.remove("id_card");
        LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, String.format("alipay:Buy sendRequest parameters = %s, url= %s", logMap.toString(), url));

        // A new Volley queue is built on the current activity for each purchase.
        RequestQueue requestQueue = Volley.newRequestQueue(ContextConstantUtils.getCurrentActivity());

        // 访问CG服务器获取支付宝签名
        CGJsonRequest myReq = new CGJsonRequest(url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        paymentError.setOriginalResponse(response.toString());
                        // error starts as the generic unsuccessful-response error and is replaced
                        // on the paths below. The catch block reports whichever value it holds
                        // when the exception is thrown.
                        CGError error = CGError.UnsuccessfulPaymentResponsedata;
                        error.setPaymentError(paymentError);
                        try {
                            String status = response.optString("status");
                            String signData = response.optString("data");

                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "payment getOrderId response:" + response.toString(4));
                            // Success needs both status "ok" and non-empty sign data. Anything
                            // else, including "ok" with empty data, goes to the failure branch.
                            if (REQUEST_OK.equals(status) && !TextUtils.isEmpty(signData)) {
                                String orderId = response.optString("order_id");
                                if (TextUtils.isEmpty(orderId)) {
                                    error = CGPaymentError.PaymentOrderNoExistError();
                                    error.setPaymentError(paymentError);
                                    sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "error:alipay orderid is empty");
                                    return;
                                }
                                CGAlipayHelper.this.orderId = orderId;
                                // Listeners receive the order id before the Alipay payment starts,
                                // so they have it even if the payment is later cancelled or fails.
                                sendResult(CGPayment.ResultType.ONCREATEORDERIDCOMPLETE, productId, orderId, throughCargo);
                                // extra_data is itself a JSON string. When it is absent or empty,
                                // amount is left unchanged, and that value goes into the order
                                // report and the purchase event.
                                if (response.has("extra_data")) {
                                    String  extraData = response.optString("extra_data","");
                                    if (!TextUtils.isEmpty(extraData)) {
                                        JSONObject extraDataJson = new JSONObject(extraData);
                                        amount = extraDataJson.optString("amount");
                                    }
                                }
                                CGPaymentCNHelper.getInstance().setOrderByReyun(CGAlipayHelper.this.orderId,"CNY",amount);
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "Request sent, try to consume purchase:" + signData);
                                aliPay(signData);

                            } else {
                                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "Failed to send request");
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("error_original", "server");
                                    jsonObject.put("errorMessage", "request server get wrong response");
                                    jsonObject.put("type", "alipay");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CGDataControl.logPayment("", "", "", null, jsonObject);
                                // Failure sign data is expected to be a JSON object with string
                                // code and message, so {"code":"12","message":"x"} becomes an
                                // unknown error with code 12. A missing key or a non-numeric code
                                // throws into the catch below, which reports the generic error
                                // with the exception message.
                                if (!TextUtils.isEmpty(signData)) {
                                    JSONObject responseObject = new JSONObject(signData);
                                    String codeStr = responseObject.getString("code");
                                    String messageStr = responseObject.getString("message");
                                    int code = Integer.parseInt(codeStr);
                                    error = CGError.createUnKnowError(code, messageStr);
                                }
                                error.setPaymentError(paymentError);
                                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "payment onPurchaseError:" + error.toJsonString());
                                sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                            }
                        } catch (Exception e) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("error_original", "server");
                                jsonObject.put("errorMessage", "request server response json resolve fail");
                                jsonObject.put("type", "alipay");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            CGDataControl.logPayment("", "", "", null, jsonObject);
                            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "payment JSONException:" + error.toJsonString());
                            error.setExtra(e.getMessage());
                            sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.fillInStackTrace();
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, "payment onErrorResponse:" + error.toString());
                // A transport failure asks CGPayment to re-check the payment domain before the
                // purchase is reported as failed.
                CGPayment.getInstance().retryCheckPaymentDomain();
                CGError cgError = CGError.UnsuccessfulPaymentResponsedata;
                cgError.setExtra(error.getLocalizedMessage());
                cgError.setPaymentError(paymentError);
                sendResult(CGPayment.ResultType.PURCHASEFAIL, cgError);

            }
        });

        NetworkExtendedParameters params = new NetworkExtendedParameters();
        params.moduleName = CGNormalReportLog.PAYMENT_MODULE;
        params.subModuleName = CGNormalReportLog.ALIPAY_MODULE;
        myReq.setNetworkExtendedParameters(params);
        // The initial timeout is 10000 ms with one retry. Volley grows the timeout by timeout
        // times the multiplier, so the retry waits 20000 ms.
        myReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // The signature is computed from map as it stands here, so every request parameter must be
        // added before this call.
        myReq.setAuth(EncryptionUtils.makeSignatureV3(map));

        requestQueue.add(myReq);
    }

    private static final int SDK_PAY_FLAG = 1;

    /**
     * payV2 returns only when the Alipay flow ends, so it runs on a new thread. Its result map
     * goes to mHandler, which delivers it on the main thread.
     */
    private void aliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(ContextConstantUtils.getCurrentActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum,"msp", result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);

            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Runs on the main looper, so the delegate receives payment results on the UI thread. Only
     * messages tagged SDK_PAY_FLAG are handled.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Status "9000" takes the success path and "6001" the cancel error. Every
                    // other status, including null, gets the generic failure, since
                    // TextUtils.equals handles null.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        CGPaymentCNHelper.getInstance().alipayPaySuccessResetWechatPayCount();
                        // Offline games get the through cargo with the product id, while others
                        // get the server order id instead.
                        if (ContextConstantUtils.IS_OFFLINE_GAMES) {
                            sendResult(CGPayment.ResultType.PURCHASESUCCESS, productId, throughCargo);
                        }else {
                            sendResult(CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, productId, orderId);
                        }
                        // reporting
                        Map<String, String> map = new HashMap<>();
                        // The purchase event uses the product id for both type and name, and the
                        // amount taken from extra_data.
                        map.put("type", productId);
                        map.put("name", productId);
                        map.put("orderId", orderId);
                        map.put("channel", "ali");
                        map.put("currency", "CNY");
                        map.put("amount", amount);
                        map.put("status", "1");
                        CGDataControl.logCommonEvent("EVENT_PURCHASE",
                                map);
                    }

                    else if(TextUtils.equals(resultStatus, "6001")){
                        CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo, orderId);
                        CGError error = CGPaymentError.AlipayCancel();
                        error.setPaymentError(paymentError);
                        sendResult(CGPayment.ResultType.PURCHASEFAIL, error);

                    }
                    else {
                        CGError.PaymentError paymentError = new CGError.PaymentError(productId, throughCargo, orderId);
                        CGError error = CGPaymentError.AlipayPayFailed();
                        error.setPaymentError(paymentError);
                        // The raw result text goes into the error extra, and the Alipay status is
                        // reported separately as the third-party error code.
                        error.setExtra(payResult.toString());
                        sendResult(CGPayment.ResultType.PURCHASEFAIL, error);
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE)
                                .subModule(CGNormalReportLog.ALIPAY_MODULE)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .thirdSdkErrorCode(resultStatus)
                                .errorCode(error.getErrCode())
                                .logs("AlipayPayFailed:" + error.toJsonString())
                                .build());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected JsonObject createBaseDataToBiPayment(String productId, Object payType) {
        return null;
    }
}
