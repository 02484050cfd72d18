/*
 * Integer result codes passed to callbacks, plus one message string. 1 means success, 0 failure, 2
 * cancel and 20 order placed. -1 is a generic error, and the other negative codes name a cause:
 * -10 and -11 network, -20 login, -30 order, -40 and -50 channel login and payment. REQUEST_SUCC,
 * 200, stands apart as request-level success.
 */
package com.caltanix.sdk.account.cn;

public class RespCode {
    /**
     * 错误回调
     */
    public static final int CODE_ERROR = -1;
    /**
     * 失败回调
     */
    public static final int CODE_FAIL = 0;

    /**
     * 成功回调
     */
    public static final int CODE_SUCC = 1;
    /**
     * 取消回调
     */
    public static final int CODE_CANCEL = 2;
    /**
     * 下单成功
     */
    public static final int CODE_ORDERED = 20;

    /**
     * 网络不可用
     */
    public static final int CODE_NET_NOT_AVAILABLE = -10;

    /**
     * 服务器网络错误
     */
    public static final int CODE_NET_ERROR = -11;

    /**
     * 登录失败
     */
    public static final int CODE_LOGIN_ERROR = -20;

    /**
     * 下单错误
     */
    public static final int CODE_ORDER_ERROR = -30;

    /**
     * 渠道支付错误
     */
    public static final int CODE_CHANNEL_PAY_ERROR = -50;

    /**
     * 渠道登录错误
     */
    public static final int CODE_CHANNEL_LOGIN_ERROR = -40;


    /**
     * The only message string here; no per-code messages are defined.
     */
    public static final String MSG_ERROR = "异常信息";

    /**
     * 请求成功
     */
    public static final int REQUEST_SUCC = 200;

}
