/*
 * Exposes the mainland payment helper to Unity: static methods forward to the CGPaymentCNHelper
 * singleton, and the nested Delegate turns helper results into JSON strings sent through
 * CGWrapperUtils.UnitySendMessage to the callback stored by setDelegate. setDelegate should run
 * before startHelper so that initialization results reach Unity. Each message carries a callback
 * function name under CALLBACK_FUNCTION_NAME, which Unity uses to pick its handler, plus keys for
 * ids, cargo, message or error. startHelper reports bad product lists through the same delegate
 * instead of throwing.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.cn.CGPaymentCNHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CGPaymentCNWrapper {

    private static String LOG_TAG = CGPaymentCNWrapper.class.getSimpleName();

    private static CGSDKUnityCallBack callBack;
    /**
     * Single static instance handed to the helper by setDelegate and also called directly by
     * startHelper for its own error reports.
     */
    private static Delegate delegate = new Delegate();

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null,
                LOG_TAG, String.format("unity setDelegate unityCallBack:%s",
                        unityCallBack != null ? "non-null" : "null"));
        // Replaced on each call; the delegate reads this field at send time, so messages go to the
        // latest callback.
        callBack = unityCallBack;
        CGPaymentCNHelper.getInstance().setDelegate(delegate);
    }


    public static boolean canMakePurchases() { return CGPaymentCNHelper.getInstance().canMakePurchases(); }

    /**
     * Overload without server-to-server extension info; the three-argument form below forwards it
     * as well.
     */
    public static void buy(String productId, String cpBizInfo) { CGPaymentCNHelper.getInstance().buy(productId, cpBizInfo); }

    public static void buy(String productId, String cpBizInfo,String serverS2SExtensionInfo) { CGPaymentCNHelper.getInstance().buy(productId, cpBizInfo,serverS2SExtensionInfo); }

    /**
     * Expects a JSON array of product ids, for example ["gem_1","gem_2"], which becomes a
     * two-element list passed to startHelper.
     */
    public static void startHelper(String productIdsJson) {
        JSONArray ids;
        try {
            ids = new JSONArray(productIdsJson);
            // An empty array such as [] does not start the helper; Unity gets
            // OnPaymentInitializeError with PaymentSdkInitFailed instead.
            if (ids.length() > 0) {
                // Sized to the array length since every element is copied.
                List<String> productIds = new ArrayList<>(ids.length());
                for (int i = 0, count = ids.length(); i < count; i++) {
                    productIds.add(ids.getString(i));
                }

                CGPaymentCNHelper.getInstance().startHelper(productIds);
            } else {
                if (delegate != null) {
                    delegate.onInitializeError(CGError.PaymentSdkInitFailed);
                }
            }
        } catch (JSONException e) {
            // Text that is not a JSON array, such as "abc", lands here and is reported to Unity as
            // the same PaymentSdkInitFailed error as an empty list.
            e.printStackTrace();
            if (delegate != null) {
                delegate.onInitializeError(CGError.PaymentSdkInitFailed);
            }
        }
    }

    public static void tryCompleteUnFinishPayWithHands() { CGPaymentCNHelper.getInstance().tryCompleteUnFinishPayWithHands(); }


    public static void setMediaChPayOrderParams(String payOrderParams) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("setMediaChPayOrderParams:%s", payOrderParams));
        // Forwarded unchanged; the string is only logged here, not parsed.
        CGPaymentCNHelper.getInstance().setMediaChPayOrderParams(payOrderParams);
    }

    /**
     * Every callback builds a fresh JsonObject and sends its string form, so no state is kept
     * between events.
     */
    private static class Delegate implements CGPayment.Delegate {

        @Override
        public void onInitializeSuccess(String successMsg) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeSuccess");
            // A null or empty message leaves the MESSAGE key out entirely rather than sending an
            // empty value.
            if (!TextUtils.isEmpty(successMsg)) {
                objectToUnity.addProperty(CGWrapperUtils.MESSAGE, successMsg);
            }

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }

        @Override
        public void onInitializeError(CGError errorInfo) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentInitializeError");
            // The error is nested as a JSON string; a null errorInfo throws before sending, and
            // the same holds in the other error callbacks.
            objectToUnity.addProperty(CGWrapperUtils.ERROR, errorInfo.toJsonString());

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }



        //providerorderID创建完成
        public void onCreateOrderIdComplete(String productID, String providerOrderID, String throughCargo) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCreateOrderIdComplete");
            objectToUnity.addProperty(CGWrapperUtils.PRODUCT_ID, productID);
            objectToUnity.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, providerOrderID);
            // Uses the same THROUGH_CARGO key as the cpBizInfo of purchase success and the order
            // info of OnGetThroughCargoSuccess.
            objectToUnity.addProperty(CGWrapperUtils.THROUGH_CARGO,throughCargo);
            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }

        /**
         * 当购买成功
         * @param productId
         * @param cpBizInfo Optional
         */
        @Override
        public void onPurchaseSuccess(String productId, String cpBizInfo){
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccess");
            objectToUnity.addProperty(CGWrapperUtils.PRODUCT_ID, productId);
            // The optional cpBizInfo is sent under THROUGH_CARGO, not under a key of its own.
            objectToUnity.addProperty(CGWrapperUtils.THROUGH_CARGO, cpBizInfo);

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }

        @Override
        public void OnPurchaseSuccessWithOrderId(String productID, String orderID) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseSuccessWithOrderId");
            objectToUnity.addProperty(CGWrapperUtils.PRODUCT_ID, productID);
            // The order id goes under PROVIDER_ORDER_ID, the same key used by
            // OnCreateOrderIdComplete.
            objectToUnity.addProperty(CGWrapperUtils.PROVIDER_ORDER_ID, orderID);

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }

        @Override
        public void onPurchaseError(CGError errorInfo) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPaymentPurchaseError");
            objectToUnity.addProperty(CGWrapperUtils.ERROR, errorInfo.toJsonString());

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }


        public void onCheckOnGoingSubScriptOrder(String orderInfo) {
            JsonObject objectToUnity = new JsonObject();
            // Starts with a lowercase letter unlike the other function names, so the Unity handler
            // must match this exact case.
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "onCheckOnGoingSubScriptOrder");
            if (!TextUtils.isEmpty(orderInfo)) {
                objectToUnity.addProperty(CGWrapperUtils.MESSAGE, orderInfo);
            }

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());

        }

        @Override
        public void onOrderInfoSuccess(String orderInfo, String productId) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoSuccess");
            // Order info is sent under THROUGH_CARGO, and the message name says cargo rather than
            // order info.
            objectToUnity.addProperty(CGWrapperUtils.THROUGH_CARGO, orderInfo);
            objectToUnity.addProperty(CGWrapperUtils.PRODUCT_ID, productId);

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }

        @Override
        public void onOrderInfoError(CGError errorInfo) {
            JsonObject objectToUnity = new JsonObject();
            objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetThroughCargoError");
            objectToUnity.addProperty(CGWrapperUtils.ERROR, errorInfo.toJsonString());

            CGWrapperUtils.UnitySendMessage(callBack, objectToUnity.toString());
        }

    }
}
