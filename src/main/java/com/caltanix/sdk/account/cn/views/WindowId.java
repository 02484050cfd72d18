/*
 * Identifiers for the account windows; VerifyCodeWindow passes PhoneVerifyCode to its base
 * constructor.
 */
package com.caltanix.sdk.account.cn.views;

public enum WindowId {
    MainLogin,
    MobileRegister,
    MobileSetPassword,
    EmailLogin,
    EmailRegister,
    ResetPassword,
    ChangePassword,
    UserCenter,
    DDUserCenter,
    PhoneVerifyCode, //验证码
    BindIdCardVertical, //竖屏实名验证
    BindPhone,
    ContinueDeleteAccount,
    ClearLoginStatus,
}
