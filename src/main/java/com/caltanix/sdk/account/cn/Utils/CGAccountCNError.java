/*
 * Builds the error objects for the account.cn package. Each static factory pairs one fixed numeric
 * code with a message from the nested CGAccountCNErrorMessage holder and passes both to
 * CGError.createUnKnowError. The code-to-message pairing therefore lives in one place, and callers
 * ask a factory for an error instead of repeating codes. The factories read the message field at
 * call time, so reassigning one of the public non-final messages changes every error built after
 * that.
 */
package com.caltanix.sdk.account.cn.Utils;

import com.caltanix.sdk.CGError;

public class CGAccountCNError {

    /**
     * Holds the message texts. The public fields are non-final statics, while the three QR and
     * camera texts are private final and reachable only from the enclosing class's factories.
     */
    public static class CGAccountCNErrorMessage {
        public static String NetworkUnusable = "网络异常错误";
        public static String CGErrorUserCancelIDVerification = "用户取消实名认证";
        public static String NeedBindIdCard = "需要用户绑定";
        public static String GuestPlayLimit = "游客用户，超时";
        public static String WechatAccountBoundToOther = "绑定失败，该微信已注册";
        public static String QQAccountBoundToOther = "绑定失败，该QQ已注册";
        public static String TapTapAccountBoundToOther = "绑定失败，该账号已注册";
        public static String TapTapLoginFailed = "登录失败";
        public static String TapTapUserCancel = "取消登录";
        public static String LoginCancel = "取消登录";
        public static String AccountBoundToOther = "绑定失败，该账号已注册";
        public static String BindAccountFailed = "绑定失败";
        public static String alipayAccountBoundToOther = "该 FPID 已经绑定过了其它支付宝账号了";
        public static String douyinAccountBoundToOther = "绑定失败，该抖音已注册";
        private static final String QRScannerFailed = "非 WebShop 二维码";
        private static final String QRScannerCancel = "取消扫描二维码";
        private static final String LackOfCameraPermissions = "缺少相机权限";
    }

    /**
     * The numeric code is the only thing that tells errors with identical text apart, for example
     * the three "bound to other" errors that share wording.
     */
    public static CGError CGErrorUserCancelIDVerification(){
        return CGError.createUnKnowError(1215, CGAccountCNErrorMessage.CGErrorUserCancelIDVerification);
    }

    public static CGError NetworkUnusable(){
        return CGError.createUnKnowError(1024, CGAccountCNErrorMessage.NetworkUnusable);
    }

    public static CGError NeedBindIdCard(){
        return CGError.createUnKnowError(2305, CGAccountCNErrorMessage.NeedBindIdCard);
    }

    public static CGError GuestPlayLimit(){
        return CGError.createUnKnowError(2306, CGAccountCNErrorMessage.GuestPlayLimit);
    }

    public static CGError WechatAccountBoundToOther(){
        return CGError.createUnKnowError(2005, CGAccountCNErrorMessage.WechatAccountBoundToOther);
    }

    public static CGError QQAccountBoundToOther(){
        return CGError.createUnKnowError(2610, CGAccountCNErrorMessage.QQAccountBoundToOther);
    }

    public static CGError TapTapAccountBoundToOther(){
        return CGError.createUnKnowError(2613, CGAccountCNErrorMessage.TapTapAccountBoundToOther);
    }

    /**
     * The camera and QR scanner factories use the consecutive codes 2230, 2231 and 2232.
     */
    public static CGError LackOfCameraPermissions(){
        return CGError.createUnKnowError(2230, CGAccountCNErrorMessage.LackOfCameraPermissions);
    }

    public static CGError QRScannerFailed(){
        return CGError.createUnKnowError(2231, CGAccountCNErrorMessage.QRScannerFailed);
    }

    public static CGError QRScannerCancel(){
        return CGError.createUnKnowError(2232, CGAccountCNErrorMessage.QRScannerCancel);
    }
}
