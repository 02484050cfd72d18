/*
 * Each method builds a new CGError on every call, so an extra set on one error never reaches
 * another. The codes run from 3001 to 3009 in the order the methods appear.
 */
package com.caltanix.sdk.payment;

import com.caltanix.sdk.CGError;

/**
 * Payment errors, made fresh for each use.
 */
public class CGPaymentError {

    public static CGError PaymentGuessLimit() {
        return CGError.createUnKnowError(3001, "未实名认证，无法支付");
    }

    public static CGError AlipayPayFailed() {
        return CGError.createUnKnowError(3002, "支付宝支付失败");
    }

    public static CGError WechatPayFailed() {
        return CGError.createUnKnowError(3003, "微信支付失败");
    }

    /**
     * The general cancel, 3004, is separate from the Alipay (3007) and WeChat (3008) cancels, so
     * the caller picks the one that matches the channel.
     */
    public static CGError PayCancel() {
        return CGError.createUnKnowError(3004, "取消支付");
    }

    public static CGError PaymentOrderUrlError() {
        return CGError.createUnKnowError(3005, "支付服务地址未配置");
    }

    public static CGError PaymentOrderNoExistError() {
        return CGError.createUnKnowError(3006, "订单不存在");
    }

    public static CGError AlipayCancel() {
        return CGError.createUnKnowError(3007, "支付宝支付取消");
    }

    public static CGError WechatCancel() {
        return CGError.createUnKnowError(3008, "微信支付取消");
    }

    /**
     * 3009 is for a payment whose outcome could not be learned, as distinct from the failure codes
     * 3002 and 3003.
     */
    public static CGError PayUnknown() {
        return CGError.createUnKnowError(3009, "支付结果未知");
    }
}
