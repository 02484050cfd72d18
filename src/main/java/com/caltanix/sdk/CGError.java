/*
 * Defines the error value that SDK callbacks carry: a fixed code, a message that can be changed,
 * optional extra text and, for purchases, an optional PaymentError. The named constants are
 * created once when the class loads, and every caller that uses one gets that same object.
 * createUnKnowError makes a fresh error instead. toJsonString turns the fields into a JSON object,
 * and toString returns the same text.
 */
package com.caltanix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK error: a code, a message and optional extra detail. The named errors are shared
 * instances.
 */
public class CGError {

    /**
     * These are single shared objects, so calling setMessage or setExtra on one changes it for
     * every other holder of it. By code range, 1001–1010 are general errors, the 11xx errors
     * concern login and binding, and the 12xx errors concern payment.
     */
    public static final CGError FailToConnectInternet = new CGError(1001, "Failed to connect to the internet");
    public static final CGError CGParamsError = new CGError(1002, "Invalid parameters");
    public static final CGError CGFunctionExecuting = new CGError(1003, "The function is already running");
    public static final CGError CGUserCancelled = new CGError(1004, "Cancelled by the user");
    public static final CGError CGActivityIsNull = new CGError(1005, "No current activity");
    public static final CGError CGUnConfiguredFPCS = new CGError(1006, "Not configured");
    public static final CGError CGModuleNotInstall = new CGError(1007, "The module is not installed");
    public static final CGError ErrorUnknown = new CGError(1008, "Unknown error");
    public static final CGError LoginFailed = new CGError(1101, "Login failed");
    public static final CGError FailedToConnectToAccountServer = new CGError(1102, "Failed to connect to the account server");
    public static final CGError FailedToAliPayLoginCancel = new CGError(1103, "Alipay login cancelled");
    public static final CGError FailedToAliPayLoginAuth = new CGError(1104, "Alipay authorization failed");
    public static final CGError SdkNotInstall = new CGError(1009, "The SDK is not initialized");
    public static final CGError ErrorUnspecific = new CGError(1010, "Unspecified error");
    public static final CGError UserNotLoggedIn = new CGError(1105, "用户未登录");
    public static final CGError UnknownAccountType = new CGError(1106, "未知的账号类型");
    public static final CGError AccountBindError = new CGError(1107, "绑定失败");
    public static final CGError AccountBoundToOther = new CGError(1108, "绑定失败，该账号已绑定其他用户");
    public static final CGError FailedToBindWithSocialID = new CGError(1109, "绑定失败");
    public static final CGError FailedToParseAccountResponse = new CGError(1110, "");
    public static final CGError FailedChangePassword = new CGError(1111, "修改密码失败");
    public static final CGError LoginCancel = new CGError(1112, "登录已取消");
    public static final CGError FailedToAliPayLoginBindOther = new CGError(1113, "绑定失败，该支付宝已绑定其他用户");
    public static final CGError IpStateLocked = new CGError(1114, "当前网络环境异常，请稍后再试");
    public static final CGError PaymentSdkInitFailed = new CGError(1201, "支付初始化失败");
    public static final CGError PaymentUnInitError = new CGError(1202, "支付未初始化");
    public static final CGError UnsuccessfulPaymentResponsedata = new CGError(1203, "支付服务返回失败");
    public static final CGError FailedToParsePaymentResponse = new CGError(1204, "支付服务返回数据格式错误");
    public static final CGError CGErrorPaymentPreOrderCreatFail = new CGError(1205, "预下单失败");
    /**
     * This is the same object as CGParamsError, not a copy. It has code 1002, and comparing the
     * two with == gives true.
     */
    public static final CGError ParamsError = CGParamsError;
    public static final CGError HuaweiIapProductListIsNullFormGame = new CGError(1207, "商品列表为空");
    public static final CGError InitHuaWeiIapMissSDKAccount = new CGError(1208, "支付初始化缺少用户");

    /**
     * The code can't change after construction, but message, extra and paymentError can be set at
     * any time.
     */
    private final int errCode;
    private String message;
    private String extra;
    /**
     * This stays null unless setPaymentError is called, and while it is null toJsonString writes
     * no "payment" object.
     */
    private PaymentError paymentError;

    /** The purchase that an error happened to: product, the game's cargo, the order. */
    public static class PaymentError {
        /**
         * toJsonString reads these private fields directly, which Java allows because PaymentError
         * is nested in CGError.
         */
        private final String productId;
        private final String throughCargo;
        private final String orderId;
        private String originalResponse;

        /**
         * The order id is left null here, and org.json's put removes a key whose value is null, so
         * "order_id" is missing from the JSON.
         */
        public PaymentError(String productId, String throughCargo) {
            this(productId, throughCargo, null);
        }

        public PaymentError(String productId, String throughCargo, String orderId) {
            this.productId = productId;
            this.throughCargo = throughCargo;
            this.orderId = orderId;
        }

        /** The server's answer that the purchase failed on. */
        public void setOriginalResponse(String originalResponse) {
            this.originalResponse = originalResponse;
        }
    }

    public CGError(int errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    /** A new error with this code, whose message and extra are the text. */
    public static CGError createUnKnowError(int code, String message) {
        CGError error = new CGError(code, message);
        error.setExtra(message);
        return error;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPaymentError(PaymentError paymentError) {
        this.paymentError = paymentError;
    }

    /**
     * For CGUserCancelled this gives {"code":1004,"message":"Cancelled by the user","extra":""}. A
     * null extra is written as "", while a null message or a null payment field is left out
     * because put with null removes the key.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errCode);
            json.put("message", message);
            json.put("extra", extra == null ? "" : extra);
            if (paymentError != null) {
                json.put("payment", new JSONObject().put("product_id", paymentError.productId).put("through_cargo", paymentError.throughCargo)
                        .put("order_id", paymentError.orderId).put("original_response", paymentError.originalResponse));
            }
        } catch (JSONException e) {
            // If put throws, the error is printed and the method returns whatever was put before
            // the failure.
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Logging or string-concatenating an error therefore prints its JSON form.
        return toJsonString();
    }
}
