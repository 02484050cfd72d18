// Stand-in for an advertising channel's payment SDK (not rebuilt here), loaded as the media-channel
// plug-in under the manifest's cg_media_channel_class_path. It answers the product query from the
// ids it is given, keeps each order it is asked to pay as incomplete, and reports the purchase
// through the SDK's payment results: unpaid, unless a test's own call tells it to pay.
package com.adchannel.sdk;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChPay;
import com.caltanix.sdk.payment.CGPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CGMediaPay extends CGAbstractMediaChPay {

    /** Orders asked to be paid and not paid. */
    public static final List<CGMediaChPayOrderParams> incompleteOrders = new ArrayList<CGMediaChPayOrderParams>();
    /** How often the SDK asked for the incomplete orders. */
    public static int incompleteOrderQueries;
    private static boolean payNext;

    /** A test's own call: the channel's player pays the next order. */
    public static void payNextOrder() {
        payNext = true;
    }

    @Override
    public boolean hasInitialized() {
        return true;
    }

    @Override
    public void queryProductIdDetail(List<String> productIds, CGCallback callback) {
        JSONArray details = new JSONArray();
        try {
            for (String productId : productIds) {
                details.put(new JSONObject().put("product_id", productId).put("channel", mediaName()));
            }
            callback.onSuccess(new JSONObject().put("productids_detail", details));
        } catch (JSONException e) {
            callback.onError(CGError.PaymentSdkInitFailed);
        }
    }

    @Override
    public void payMedia(CGMediaChPayOrderParams params) {
        if (payNext) {
            payNext = false;
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASESUCCESSWITHPROVIDERID, params.getProductId(), params.getOrderId());
        } else {
            incompleteOrders.add(params);
            CGError unpaid = CGError.createUnKnowError(3100, "订单未支付");
            unpaid.setPaymentError(new CGError.PaymentError(params.getProductId(), params.getThroughCargo(), params.getOrderId()));
            CGPayment.getInstance().sendResultToDelegate(CGPayment.ResultType.PURCHASEFAIL, unpaid);
        }
    }

    @Override
    public void queryIncompleteOrders(CGCallback callback) {
        incompleteOrderQueries++;
        JSONArray orders = new JSONArray();
        for (CGMediaChPayOrderParams order : incompleteOrders) {
            orders.put(order.getOrderId());
        }
        try {
            callback.onSuccess(new JSONObject().put("orders", orders));
        } catch (JSONException e) {
            callback.onError(CGError.ErrorUnknown);
        }
    }

    @Override
    public String mediaName() {
        return "adchannel";
    }

    @Override
    public int mediaId() {
        return 10001;
    }

    @Override
    public HashMap<String, String> payExtr() {
        return new HashMap<String, String>();
    }
}
