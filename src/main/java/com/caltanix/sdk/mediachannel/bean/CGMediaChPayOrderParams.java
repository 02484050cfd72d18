/*
 * Holds the parameters of one pay order as strings and moves them between three forms: it parses a
 * JSON string into an instance, checks that product name, product id and a positive integer amount
 * are set, and writes the fields back out as a JSON string or as a string map. The setters fill
 * fields one at a time, and the output methods read whatever is set when they are called, so every
 * field must be set before converting.
 */
package com.caltanix.sdk.mediachannel.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONObject;

public class CGMediaChPayOrderParams {
    protected static final String LOG_TAG = "CGMediaChPayOrderParams";
    private String mOrderId;
    private String mProductId;
    private String mProductName;
    private String mProductDesc;
    private String mThroughCargo;
    private String mAmount;
    private String mPayServerId;
    private String mTransactionId;
    private String extendedParameters;
    /**
     * These two fields are public and also have accessors. Only jsonStrToObject fills them, and
     * neither toJsonString nor toHashMap writes them out.
     */
    public String currencyName;
    public int exchangeRate;

    public int getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(int exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public void setThroughCargo(String throughCargo) {
        this.mThroughCargo = throughCargo;
    }

    public void setOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }

    public void setPayServerId(String payServerId) {
        this.mPayServerId = payServerId;
    }

    public void setProductId(String mProductId) {
        this.mProductId = mProductId;
    }

    public void setTransactionId(String mTransactionId) {
        this.mTransactionId = mTransactionId;
    }

    public void setProductName(String mProductName) {
        this.mProductName = mProductName;
    }

    public String getOrderId() {
        return mOrderId;
    }

    // 可能为空或者null
    public String getAppServerId() {
        return mPayServerId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getThroughCargo() {
        return mThroughCargo;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductDesc() {
        return mProductDesc;
    }

    public void setProductDesc(String productDesc) {
        this.mProductDesc = productDesc;
    }

    public String getExtendedParameters() {
        return extendedParameters;
    }

    public void setExtendedParameters(String extendedParameters) {
        this.extendedParameters = extendedParameters;
    }

    public CGMediaChPayOrderParams() {
    }

    /**
     * Returns null instead of throwing when the text can't be parsed as a JSON object, so callers
     * must check for null. Missing keys come back as "" from optString and 0 from optInt, so a
     * parsed object can still fail checkAvailable. Order id, transaction id and extended
     * parameters are not read here and stay null until set.
     */
    public static CGMediaChPayOrderParams jsonStrToObject(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            CGMediaChPayOrderParams cgMediaChPayOrderParams = new CGMediaChPayOrderParams();
            cgMediaChPayOrderParams.setAmount(json.optString("amount"));
            cgMediaChPayOrderParams.setProductId(json.optString("product_id"));
            cgMediaChPayOrderParams.setPayServerId(json.optString("server_id"));
            cgMediaChPayOrderParams.setProductName(json.optString("product_name"));
            cgMediaChPayOrderParams.setProductDesc(json.optString("product_desc"));
            cgMediaChPayOrderParams.setThroughCargo(json.optString("through_cargo"));
            cgMediaChPayOrderParams.setCurrencyName(json.optString("currency_name"));
            // optInt gives 0 when exchange_rate is absent or not numeric.
            cgMediaChPayOrderParams.setExchangeRate(json.optInt("exchange_rate"));
            return cgMediaChPayOrderParams;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string when every required field passes. Otherwise it returns the failing
     * field names, each followed by a comma, then "are lost!", and logs the same list as an error.
     * For example, an empty product name with amount "0" yields "productName,amount,are lost!".
     */
    public String checkAvailable() {
        StringBuilder missingParams = new StringBuilder();
        boolean allPresent = true;
        if (TextUtils.isEmpty(this.mProductName)) {
            missingParams.append("productName,");
            allPresent = false;
        }
        if (TextUtils.isEmpty(this.mProductId)) {
            missingParams.append("ProductId,");
            allPresent = false;
        }
        boolean amountValid;
        try {
            // Integer.valueOf throws NumberFormatException for null, for decimals such as "9.9"
            // and for values beyond int range. All of these count as invalid, just like zero or a
            // negative number.
            amountValid = Integer.valueOf(this.mAmount) > 0;
        } catch (NumberFormatException e) {
            amountValid = false;
        }
        if (TextUtils.isEmpty(this.mAmount) || !amountValid) {
            missingParams.append("amount,");
            allPresent = false;
        }
        if (!allPresent) {
            missingParams.append("are lost!");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .methodName("isAvailable")
                    .logLevel(CGLog.LogLevel.e)
                    .logs(String.format("Missing required parameters%s", missingParams))
                    .build());
        }
        return missingParams.toString();
    }

    /**
     * Product name, server id, product id, transaction id, description and extended parameters are
     * written as "" when null or empty. Through cargo, order id (as pre_order_id) and amount are
     * put unchanged, and Android's JSONObject.put drops a key whose value is null. An exception is
     * printed and the partly filled object is still returned.
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("through_cargo", mThroughCargo);
            object.put("pre_order_id", mOrderId);
            object.put("product_name", TextUtils.isEmpty(mProductName) ? "" : mProductName);
            object.put("amount", mAmount);
            object.put("server_id", TextUtils.isEmpty(mPayServerId) ? "" : mPayServerId);
            object.put("product_id", TextUtils.isEmpty(mProductId) ? "" : mProductId);
            object.put("transaction_id", TextUtils.isEmpty(mTransactionId) ? "" : mTransactionId);
            object.put("product_desc", TextUtils.isEmpty(mProductDesc) ? "" : mProductDesc);
            object.put("extended_parameters", TextUtils.isEmpty(extendedParameters) ? "" : extendedParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Unlike toJsonString, this leaves out every null or empty field instead of writing "". It
     * uses camelCase keys except through_cargo, with orderId in place of pre_order_id.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> payOrderParamsMap = new HashMap<>();
        if(!TextUtils.isEmpty(mOrderId)) {
            payOrderParamsMap.put("orderId", mOrderId);
        }
        if(!TextUtils.isEmpty(mThroughCargo)) {
            payOrderParamsMap.put("through_cargo", mThroughCargo);
        }
        if(!TextUtils.isEmpty(mProductId)) {
            payOrderParamsMap.put("productId", mProductId);
        }
        if(!TextUtils.isEmpty(mProductName)) {
            payOrderParamsMap.put("productName", mProductName);
        }
        if(!TextUtils.isEmpty(mProductDesc)) {
            payOrderParamsMap.put("productDesc", mProductDesc);
        }
        if(!TextUtils.isEmpty(mAmount)) {
            payOrderParamsMap.put("amount", mAmount);
        }
        if(!TextUtils.isEmpty(mPayServerId)) {
            payOrderParamsMap.put("payServerId", mPayServerId);
        }
        if(!TextUtils.isEmpty(mTransactionId)) {
            payOrderParamsMap.put("transactionId", mTransactionId);
        }
        if(!TextUtils.isEmpty(extendedParameters)) {
            payOrderParamsMap.put("extendedParameters", extendedParameters);
        }
        return payOrderParamsMap;
    }
}
