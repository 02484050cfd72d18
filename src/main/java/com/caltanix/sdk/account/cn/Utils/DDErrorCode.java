/*
 * Turns failures into user messages in two ways: getDefaultErrorMSG looks up a fallback by the
 * name of the request method that failed, and inquiryErrorMSG maps a numeric error code through a
 * switch. Both return OPERATION_FAILED when nothing matches, so callers get a non-null message.
 * The method-name table is a public static map that is filled once in a static initializer.
 */
package com.caltanix.sdk.account.cn.Utils;

import android.text.TextUtils;

import java.util.HashMap;

public class DDErrorCode {
    //手机号格式无效
    private static String MOBILE_NUMBER_INVALID = "手机号格式不正确，\n请重新输入";
    //请输入手机号
    private static String PHONE_EMPTY = "请输入手机号";
    //邮箱格式无效
    private static String EMAIL_NUMBER_INVALID = "无效的邮箱格式";
    //密码为空
    private static String PASSWORD_NOT_EMPTY = "密码不能为空";
    //密码格式不正确
    private static String PASSWORD_INVALID = "密码格式不正确";
    //密码长度太短
    private static String PASSWORD_SHORT = "密码太短";
    //账号创建失败
    private static String USER_CREATE_ERROR = "账号创建失败";
    //验证码不正确
    private static String SIGN_CODE_ERROR = "验证码不正确";
    //token失效
    private static String TOKEN_INVALID = "token失效";
    //密码  确认密码 不一致
    private static String PASSWORD_UNIDENTICAL = "密码和确认密码不一致";
    //密码为空
    private static String PASSWORD_EMPTY = "密码为空";
    //手机号已被注册
    private static String PHONE_EXIST = "该手机号已被注册或绑定";
    //验证码失效
    private static String SIGN_CODE_INVALID = "验证码失效";
    //验证码为空
    private static String VERIFY_CODE_EMPTY = "验证码为空";
    //网络请求错误
    private static String NET_REQUEST_ERROR = "请求网络错误";
    //服务返回数据格式错误
    private static String RESPONSE_DATA_FORMAT = "返回数据格式错误";
    //未知错误码
    private static String UNKNOW = "未知错误码";
    // 手机号格式不正确
    public static String PHONE_NUMBER_INVALID = "请输入正确的手机号";
    //  发送验证码已达上限，\n请1小时后再尝试！
    private static String SEND_VERIFY_CODE_LIMITED = "验证码发送已达上限，\n请1小时后再尝试！";
    //  发送验证码已达上限，\n请明日再尝试！
    private static String SEND_VERIFY_CODE_TODAY_LIMITED = "验证码发送已达上限，\n请明日再尝试！";
    //  发送验证码过于频繁
    private static String SEND_CODE_TIME_SHORT = "验证码发送太频繁，\n请稍后再试";
    //  发送验证码失败
    public static String SEND_VERIFY_CODE_FAIL = "验证码发送失败";
    //登录失败
    private static String LOGIN_FAIL = "账号或密码错误";
    //手机号已注册
    private static String MOBILE_NUMBER_EXIST = "该手机号已注册";
    //注销申请失败
    public static String CANCELLATION_APPLICATION_FAILED = "注销申请失败";
    // 该账号不存在
    private static String USER_ACCOUNT_NOT_EXIST = "该账号不存在";
    // 该账号已绑定过手机号
    private static String MOBILE_PHONE_IS_USED = "该账号已绑定过手机号";

    // 该手机号未注册
    private static String PHONE_NOT_REGISTERED = "该手机号未注册";
    private static final String NETWORK_ANOMALY = "网络异常请重试";
    private static final String OPERATION_FAILED = "操作失败，请稍后再试";
    private static String EMAIL_EMPTY_INVALID = "邮箱为空";

    /**
     * Maps a request method name to its fallback message. The map is public and mutable, so
     * entries added elsewhere at runtime also affect getDefaultErrorMSG.
     */
    public static HashMap<String, String> hashMap = new HashMap<>();

    static {
        // Static initializers run in textual order, so the message fields above are already set
        // when these puts run. Moving the block above them would store null for the non-constant
        // fields such as SEND_VERIFY_CODE_FAIL.
        hashMap.put(ConstantUtils.Method.SEND_VERIFY_CODE, SEND_VERIFY_CODE_FAIL);
        // Three method names share the send-failure text, so sendVerifyCode, sendCaptcha and
        // sendSms all resolve to the same message.
        hashMap.put("sendCaptcha", SEND_VERIFY_CODE_FAIL);
        hashMap.put("sendSms", SEND_VERIFY_CODE_FAIL);
        hashMap.put(ConstantUtils.Method.DESTROY_SESSION, NETWORK_ANOMALY);
    }

    /**
     * HashMap accepts null keys, so a null method simply misses and falls back. An entry mapped to
     * an empty string also falls back. Example: "sendSms" yields SEND_VERIFY_CODE_FAIL, while
     * "login" has no entry and yields OPERATION_FAILED.
     */
    public static String getDefaultErrorMSG(String method) {
        String error = hashMap.get(method);
        if (TextUtils.isEmpty(error)) {
            error = OPERATION_FAILED;
        }
        return error;
    }

    /**
     * Codes come as negative values and several four-digit groups (11xx, 21xx, 22xx, 23xx, 2701).
     * Any code without a case, such as 0 or 2303, keeps the initial OPERATION_FAILED.
     */
    public static String inquiryErrorMSG(int errorCode) {
        String msg = OPERATION_FAILED;
        switch (errorCode) {
            case -1000:
                msg = NET_REQUEST_ERROR;
                break;
            case -10:
                msg = RESPONSE_DATA_FORMAT;
                break;
            case -100:
                msg = MOBILE_NUMBER_INVALID;
                break;
            case -101:
                msg = VERIFY_CODE_EMPTY;
                break;
            case -102:
                msg = PASSWORD_INVALID;
                break;
            case -103:
                msg = EMAIL_NUMBER_INVALID;
                break;
            case -104:
                msg = EMAIL_EMPTY_INVALID;
                break;
            case 1105:
                msg = PASSWORD_EMPTY;
                break;
            case 1108:
                msg = USER_CREATE_ERROR;
                break;
            case 1111:
                msg = LOGIN_FAIL;
                break;
            case 1112:
                msg = PASSWORD_SHORT;
                break;
            case 2100:
                msg = SEND_CODE_TIME_SHORT;
                break;
            case 2101:
                msg = SEND_VERIFY_CODE_TODAY_LIMITED;
                break;
            // 2102 and 2103 fall through to the same send-failure message.
            case 2102:
            case 2103:
                msg = SEND_VERIFY_CODE_FAIL;
                break;
            case 2105:
                msg = SEND_VERIFY_CODE_LIMITED;
                break;
            case 2200:
                msg = PHONE_EMPTY;
                break;
            case 2201:
                msg = PHONE_EXIST;
                break;
            case 2202:
                msg = SIGN_CODE_ERROR;
                break;
            case 2203:
                msg = SIGN_CODE_INVALID;
                break;
            case 2204:
                msg = MOBILE_PHONE_IS_USED;
                break;
            case 2205:
                msg = PHONE_NOT_REGISTERED;
                break;
            case 2300:
                msg = PASSWORD_UNIDENTICAL;
                break;
            case 2301:
                msg = PASSWORD_NOT_EMPTY;
                break;
            case 2302:
                msg = TOKEN_INVALID;
                break;
            case 2304:
                msg = USER_ACCOUNT_NOT_EXIST;
                break;
            case 2701:
                msg = MOBILE_NUMBER_EXIST;
                break;

            default:
                break;
        }
        return msg;
    }
}
