/*
 * Collects shared JSON-style key names, user-facing tip texts and a few constants for the
 * account.cn package as static finals, so other classes refer to a single definition. The nested
 * Method class names request methods, and DDErrorCode uses those same names as keys when it maps a
 * failed method to its fallback message.
 */
package com.caltanix.sdk.account.cn.Utils;

import com.caltanix.sdk.proguardkeep.Proguard;

public class ConstantUtils implements Proguard {

    /**
     * Each key constant holds its own name in lowercase snake_case, so SESSION_EXPIRE_IN is
     * "session_expire_in". The one exception is VERIFY_ID_STATUS, which holds
     * "verify_idcard_status".
     */
    public static final String METHOD = "method";
    public static final String USER = "user";
    public static final String DATA = "data";
    public static final String MOBILE = "mobile";
    public static final String EMAIL = "email";
    public static final String SESSION_ID = "session_id";
    public static final String SESSION_KEY = "session_key";
    public static final String STATUS = "status";
    public static final String CODE = "code";
    public static final String LENGTH = "length";
    public static final String IS_LOGIN = "is_login";
    public static final String SESSION_EXPIRE_IN = "session_expire_in";
    public static final String SOCIAL_DETAIL = "social_detail";
    public static final String SOCIAL_ID = "social_id";
    public static final String PLATFORM_IDS = "platform_ids";
    public static final String GAME_ID = "game_id";
    public static final String NICK_NAME = "nick_name";
    public static final String PI = "pi";
    public static final String COMPLIANCE = "compliance";
    public static final String ID_CARD = "id_card";
    public static final String VERIFY_ID_STATUS = "verify_idcard_status";
    public static final String ID_CARD_AGE_GOV = "id_card_age_gov";
    public static final String FPID = "fpid";

    /**
     * NETWORK_ANOMALY_TIPS has the same text as DDErrorCode.NETWORK_ANOMALY, but the two are
     * separate constants, so editing one does not change the other.
     */
    public static final String NETWORK_ANOMALY_TIPS = "网络异常请重试";
    public static final String VERIFY_CODE_WRONG_TIPS = "验证码不正确";
    public static final String INPUT_VERIFY_CODE_TIPS = "请输入短信验证码";
    public static final String REQUEST_VERIFY_CODE_FIRST_TIPS = "请先获取验证码";
    public static final String UNAVAILABLE_SOCIAL_BIND_TYPE_TIPS = "绑定异常，缺少配置参数";
    public static final String UNAVAILABLE_SOCIAL_TYPE_TIPS = "登录异常，缺少配置参数";

    public static final int AGE_DEFAULT = -1;

    /**
     * DDErrorCode's static block registers these values as map keys. Renaming either one means
     * lookups by the old name fall back to the generic message.
     */
    public static class Method {
        public static final String SEND_VERIFY_CODE = "sendVerifyCode";
        public static final String DESTROY_SESSION = "destroySession";
    }

    public static final String AlipayPackageName = "com.eg.android.AlipayGphone";
}
