/*
 * Runs purchases through a China media-channel payment implementation that is loaded at runtime.
 * initialize reads the payment app id and an optional server URL, then asks CGMediaChPayManager to
 * load the channel class. startHelper checks the game's product list, the network and the
 * signed-in user, queries product details, and reports the init result through CGPayment. A
 * purchase needs order params stored first through setCnMediaPayOrderParam. buy fills those shared
 * static params, validates them, and on a pool thread asks the payment server for a channel order;
 * the returned order id and extra data are written back into the params before
 * CGMediaChPayManager.payMedia hands them to the channel and clears them. The uid sent with each
 * order request comes from onUserLogin.
 */
package com.caltanix.sdk.payment.cnmedia;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rum.RumChannel;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGCnmediaHelper extends BasePaymentHelper {
    private static final String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-CGCnmediaHelper";
    private static final CGCnmediaHelper instance = new CGCnmediaHelper();
    /**
     * Filled from the required "payment_app_id" config key in initialize, and sent as "appid" in
     * every pre-order request.
     */
    public static String mPaymentAppId;
    /**
     * Optional base URL from config. getPaymentServerUrl appends a trailing slash to it the first
     * time it is returned.
     */
    private String mPaymentServerUrl;
    /**
     * Set to true only when the product query in startHelper succeeds, and back to false when the
     * channel fails to initialize; canMakePurchases reports exactly this flag.
     */
    private boolean mHelperStarted;
    private CGPayment mCGPayment = CGPayment.getInstance();

    /**
     * Static params shared by every caller. setCnMediaPayOrderParam stores them, buy fills and
     * reads them, and payMedia sets the field back to null, so the params must be stored again
     * before each buy.
     */
    private static CGMediaChPayOrderParams mediaChPayOrderParams;

    private JSONArray mProductIds = null;
    /**
     * Stays null until onUserLogin receives a non-empty uid; until then "uid" is sent as null in
     * the order request.
     */
    private String mUid = null;
    private List<String> mProductIdsFromGame = null;

    private AtomicInteger buyCount = new AtomicInteger(0);

    public static CGCnmediaHelper getInstance() {
        return instance;
    }

    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "config:" + config.toString());
        mPaymentAppId = config.getString("payment_app_id");
        if (config.has("payment_server_url")) {
            //后台效验服务器地址。
            mPaymentServerUrl = config.getString("payment_server_url");
        }
        //初始化支付相关管理类
        CGMediaChPayManager.initialize(new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media initialized success!");
            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media initialized success!");
                mHelperStarted = false;//初始化失败。
            }
        });
    }

    /**
     * Picks the base URL in priority order: the CGPayment payment URL, then the configured URL,
     * then the CGPayment first-domain URL, else "". Callers append paths straight onto it, so a
     * configured "pay" is returned as "pay/".
     */
    public String getPaymentServerUrl() {
        if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentUrl())) {
            return CGPayment.getInstance().getPaymentUrl();
        } else if (!TextUtils.isEmpty(mPaymentServerUrl)) {
            if (!mPaymentServerUrl.endsWith("/")) {
                mPaymentServerUrl = mPaymentServerUrl + "/";
            }
            return mPaymentServerUrl;
        } else if (!TextUtils.isEmpty(CGPayment.getInstance().getPaymentFirstDomainUrl())) {
            return CGPayment.getInstance().getPaymentFirstDomainUrl();
        } else {
            return "";
        }
    }

    @Override
    public boolean canMakePurchases() {
        return mHelperStarted;
    }


    /**
     * Builds BI payment properties from the order params. Currency is always "CNY" and the product
     * type is "inapp"; a null transaction id or order id becomes "". CGPayment then merges in its
     * base fields. Any exception yields an empty object, which requestPreOrderId then sends as
     * "{}" for bi_data.
     */
    public JsonObject createBaseDataToBiPayment(CGMediaChPayOrderParams params) {
        try {
            JsonObject properties = new JsonObject();
            String amount = params.getAmount();
            String productName = params.getProductName();
            String productId = params.getProductId();
            String orderId = params.getOrderId();
            String transactionId = params.getTransactionId();
            String mediaName = CGMediaChPayManager.getMediaName();
            //amount
            properties.addProperty("amount", amount);
            //currency
            properties.addProperty("currency", "CNY");
            //iap_product_id
            properties.addProperty("iap_product_id", productId);
            //iap_product_name
            properties.addProperty("iap_product_name", productName);
            //iap_product_type
            properties.addProperty("iap_product_type", "inapp");
            //payment_processor
            properties.addProperty("payment_processor", mediaName);
            //transaction_id
            properties.addProperty("transaction_id", TextUtils.isEmpty(transactionId) ? "" : transactionId);
            //cg_transaction_id
            properties.addProperty("cg_transaction_id","");
            //d_currency_received_type
            properties.addProperty("d_currency_received_type", "inapp");
            //m_currency_received
            properties.addProperty("m_currency_received", "");
            //c_items_received
            properties.addProperty("c_items_received", "");
            //order_id
            properties.addProperty("order_id", TextUtils.isEmpty(orderId) ? "" : orderId);

            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDataToBiPayment properties:" + properties.toString());
            return CGPayment.getInstance().createBaseDataToBiPayment(properties);
        } catch (Exception e) {
            e.fillInStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "createBaseDataToBiPayment exception:" + e.getMessage());
            return new JsonObject();
        }
    }

    @Override
    protected JsonObject createBaseDataToBiPayment(String key, Object value) {
        return null;
    }

    /**
     * 向媒体渠道查询商品信息，并回传初始化结果
     *
     * @param productIds
     */
    public void startHelper(List<String> productIds) {

        // The checks run in order: null list, network, then signed-in user. Each failure sends
        // PAYINITFAIL with its own error and stops before the channel is queried. An empty list is
        // not rejected here.
        if (productIds == null) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.HuaweiIapProductListIsNullFormGame);
            return;
        } else {
            mProductIdsFromGame = productIds;
        }

        if (!SystemUtil.isNetworkConnected()) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.FailToConnectInternet);
            return;
        }

        if (ContextConstantUtils.getCurrentUser() == null) {
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, CGError.InitHuaWeiIapMissSDKAccount);
            return;
        }

        // If no channel is loaded, the manager calls onError, which turns into PAYINITFAIL below.
        CGMediaChPayManager.queryProductIdsInfo(productIds, new CGCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media queryProductIdsInfo success：" + result.toString());

                // Starts as an empty array, so a result without "productids_detail" still reports
                // "[]" to the game.
                JSONArray productIdsFromPlatform = new JSONArray();
                if (result != null) {
                    if (result.has("productids_detail")) {
                        productIdsFromPlatform = result.optJSONArray("productids_detail");

                    }
                }

                // The only place the helper is marked as able to make purchases.
                mHelperStarted = true;
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITSUCCESS, productIdsFromPlatform.toString());

            }

            @Override
            public void onError(CGError error) {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "media queryProductIdsInfo success：" + error.toJsonString());
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PAYINITFAIL, error);
            }
        });
    }

    /*****************  支付相关****************/

    public void buy(final String productId, final String appendThroughCargo) {
        // Same as the three-argument buy with no pay server id.
        buy(productId, null, appendThroughCargo);
    }

    public void buy(final String productId, final String serverId, final String appendThroughCargo) {

        // Captures the object stored through setCnMediaPayOrderParam. This same object receives
        // the product, server and cargo values here, and later the order id and extended
        // parameters from the server.
        final CGMediaChPayOrderParams params = mediaChPayOrderParams;
        if (params == null) {
            CGError error = CGError.ParamsError;
            error.setExtra("lost call CGPayment.getInstance().setCnMediaPayOrderParam api.");
            mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
            return;
        } else {
            params.setProductId(productId);
            params.setPayServerId(serverId);
            params.setThroughCargo(appendThroughCargo);
            // checkAvailable returns a non-empty message when the params are not usable. That
            // message is put into the extra of ParamsError and the purchase fails before any
            // network call.
            String msg = params.checkAvailable();
            if (!TextUtils.isEmpty(msg)) {
                CGError purchaseError = CGError.ParamsError;
                purchaseError.setExtra(msg);
                mCGPayment.sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, purchaseError);
                return;
            }
        }
        // Runs the order request on CGPayment's thread pool. Only a successful order id goes on to
        // payMedia, which moves the channel pay call to the UI thread; a failure is sent to the
        // delegate as PURCHASEFAIL.
        mCGPayment.addThreadPool(new Runnable() {
            @Override
            public void run() {
                requestPreOrderId(params, new CGPayment.NetworkCallback() {
                    @Override
                    public void success(String orderId) {
                        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPreOrderId result：" + orderId);
                        CGMediaChPayManager.payMedia();
                    }

                    @Override
                    public void fail(CGError error) {
                        CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, error);
                    }
                });
            }
        });
    }

    @ApiAnnotation(clazz = "CGCnmediaHelper")
    public void tryCompleteUnFinishPayWithHands() {
        CGMediaChPayManager.queryInCompleteOrderAndTryFinish(new CGCallback() {
            @Override
            public void onSuccess(JSONObject completedOrderInfo) {

            }

            @Override
            public void onError(CGError error) {

            }
        });
    }

    /**
     * Builds the form fields for the channel order, signs them, and posts them to
     * "payment/generate_channel_order/". The callback gets success only for status 1 with a
     * non-empty order_id; every other path calls fail.
     */
    public void requestPreOrderId(final CGMediaChPayOrderParams params, final CGPayment.NetworkCallback callback) {

        // Attaches the product id and cargo to the error used when the server response cannot be
        // used.
        CGError.PaymentError paymentError = new CGError.PaymentError(params.getProductId(), params.getThroughCargo());
        final CGError preOrderError = CGError.CGErrorPaymentPreOrderCreatFail;
        preOrderError.setPaymentError(paymentError);
        final HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("appid", mPaymentAppId);
        requestParams.put("uid", mUid);
        requestParams.put("product_id", params.getProductId());
        requestParams.put("amount", String.valueOf(params.getAmount()));
        // Falls back to channel id 10000 when no channel is loaded.
        requestParams.put("channel_id", String.valueOf(CGMediaChPayManager.getMediaId()));
        // A new UUID is sent with each request.
        String requestId = DeviceUtils.createUuid();
        requestParams.put("cg_request_id", requestId);
        String appservid = params.getAppServerId();
        if (!TextUtils.isEmpty(appservid)){
            requestParams.put("appservid", appservid);
        }
        String throughCargo = params.getThroughCargo();
        if (!TextUtils.isEmpty(throughCargo)){
            requestParams.put("through_cargo", throughCargo);
        }
        String biData = createBaseDataToBiPayment(params).toString();
        requestParams.put("bi_data", biData);
        // The channel may return null, so an empty map is used instead. The product name and
        // description are put into whichever map is used, and the whole map goes out as the JSON
        // string "extra_json".
        HashMap<String, String> payExtra = CGMediaChPayManager.getPayExtra();
        if (payExtra == null) {
            payExtra = new HashMap<>();
        }
        if (!TextUtils.isEmpty(params.getProductName())) {
            payExtra.put("productName", params.getProductName());
        }
        if (!TextUtils.isEmpty(params.getProductDesc())) {
            payExtra.put("productDesc", params.getProductDesc());
        }
        JSONObject extraJson = new JSONObject(payExtra);
        requestParams.put("extra_json", extraJson.toString());

        // Relies on the trailing slash from getPaymentServerUrl. When every URL source is empty,
        // only the relative path is left.
        final String url = getPaymentServerUrl() + "payment/generate_channel_order/";

        CGJsonRequest jsonReq = new CGJsonRequest(url, requestParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "requestPreOrderId response:" + response);
                try {
                    if (response != null) {
                        // getInt throws when "status" is missing. That case is caught below and
                        // reported as FailedToParsePaymentResponse.
                        int status = response.getInt("status");
                        if (status == 1) {
                            String orderId = response.optString("order_id");
                            if (callback != null && !TextUtils.isEmpty(orderId)) {

                                //从服务端获取该定单的拓展参数
                                String extendedParameters = response.optString("extra_data");

                                // Stores the order data on the shared params object that payMedia
                                // later reads from the helper.
                                params.setOrderId(orderId);
                                params.setExtendedParameters(extendedParameters);
                                callback.success(orderId);

                            } else {
                                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("requestPreOrderId").eTag("requestPreOrderId").eventParams(requestParams.toString()).logs("Failed to parse data, providerId is null").build());
                                preOrderError.setExtra("Failed to parse data, providerId is null");
                                if (callback != null) {
                                    callback.fail(preOrderError);
                                }
                            }
                        } else {
                            // Any status other than 1 becomes an unknown error with code 0 and the
                            // server's "msg"; a missing "msg" throws and is caught below.
                            CGError errorBack = CGError.createUnKnowError(0, response.getString("msg"));
                            if (callback != null) {
                                callback.fail(errorBack);
                            }
                        }
                    } else {
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("upLoadPayload").eTag("upLoadPayload").eventParams(requestParams.toString()).logs("Failed to parse data, response is null:" + preOrderError.toJsonString()).build());
                        if (callback != null) {
                            callback.fail(preOrderError);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("upLoadPayload").eTag("upLoadPayload").eventParams(requestParams.toString()).logs("Failed to parse data, detail:" + e.getMessage()).build());
                    if (callback != null) {
                        callback.fail(CGError.FailedToParsePaymentResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.PAYMENT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("upLoadPayload").eTag("upLoadPayload").eventParams(requestParams.toString()).logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());
                // Asks CGPayment to re-check the payment domain for later calls. This request
                // itself is not re-sent here.
                CGPayment.getInstance().retryCheckPaymentDomain();
                if (callback != null) {
                    callback.fail(CGError.CGErrorPaymentPreOrderCreatFail);
                }
            }
        });

        // The signature is computed over requestParams as they stand now, so every field must be
        // added before this line to be covered.
        jsonReq.setAuth(EncryptionUtils.makeSignatureV3(requestParams));
        NetworkUtils.add(jsonReq);
    }

    /**
     * Adds "service_name" to the caller's map, then posts it to the simulation path. Both
     * listeners are empty, so the outcome is never reported.
     */
    private void paySimulation(Map<String, String> params, CGCallback cbk) {
        String url = getPaymentServerUrl() + "/return/fptest/";
        params.put("service_name", "Pay_simulation_task");
        CGJsonRequest simulationRequest = new CGJsonRequest(url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Sets a 20000 ms timeout, one retry and a backoff multiplier of 1.
        simulationRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1f
        ));
        NetworkUtils.add(simulationRequest);
    }

    @Override
    public void onUserLogin(String uid) {
        // A null or empty uid is ignored, so the previously stored uid is kept.
        if (!TextUtils.isEmpty(uid)) {
            mUid = uid;
        }
    }

    private void sendEvent(String event) {
        CGRum.getInstance().sendEventAction(event, RumChannel.Payment);
    }

    /**
     * 根据传入的id获取本地保存的clickid
     */
    private String getClickId(String id) {
        // Reads the value stored under the given id, with "" as the default when nothing is
        // stored.
        String clickId = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), id, "");
        return clickId;
    }

    /**
     * 删除clickid
     */
    private void deleteClickId(String id) {
        // A null id is skipped and nothing is wiped.
        if (id != null) {
            LocalStorageUtils.wipe(ContextConstantUtils.getCurrentActivity(), id);
        }
    }

    /**
     * 获取点击类型，normal或是unknown
     */
    private CGPayment.PaymentClickType getClickType(String id) {
        // Decides only by whether the id is empty, not by any stored click id.
        if (TextUtils.isEmpty(id)) {
            return CGPayment.PaymentClickType.unknown;
        }
        return CGPayment.PaymentClickType.normal;
    }

    /**************************** 设置中国本土支付方所需要的参数支付相关 ****************************/

    public void setCnMediaPayOrderParam(CGMediaChPayOrderParams params) {
        // Must be called before each buy, because payMedia resets this field to null once an order
        // is created.
        mediaChPayOrderParams = params;
    }

    public CGMediaChPayOrderParams getMediaChPayOrderParams() {
        return mediaChPayOrderParams;
    }

}
