package com.caltanix.sdk.social.wechat;

import com.caltanix.sdk.CGError;

/**
 * Builds CGError values for the WeChat module; codes sit in the 2000 range with gaps, and each
 * factory call returns a new error object.
 */
public class CGWechatError {
    private static final int WechatClientIssue = 2000; //our app does not has ability to perform some operation currently

    private static final int WechatUserCancel = 2001;   // user cancelled authorization
    private static final int WechatAuthorizeFailed = 2002; // generic wechat authorization error
    private static final int WechatDiffId = 2003; // logged in wechat account differs from the saved one
    private static final int WechatNotInWhiteList = 2004;
    private static final int WechatGetUserDataFailed = 2006;
    private static final int WechatException = 2007;
    /**
     * Codes 2010 to 2012 cover launching a mini program, 2017 and 2018 cover mini game sharing;
     * codes here must not collide with the ErrorCode values.
     */
    private static final int WechatParamsExceedLimit = 2010;//launch wechat mini program error code:Parameter exceeds limit
    private static final int WechatLaunchMiniProgramFailed = 2011;//launch wechat mini program failed
    private static final int WechatLaunchMiniProgramConfigureError = 2012;//launch wechat mini program error code:DDOPEN_ERROR_SENT_CONFIGURE_ERROR (parameter configuration error)
    private static final int WechatPayInitFailed = 2013; //wechat init fail
    private static final int WechatNotInstall = 2015; //wechat not installed
    private static final int WechatMissStoragePermission = 2016; // miss the storage permission

    // share mini game
    public static class ErrorCode{
        public static final int SHARE_MINI_GAME_IMAGE_ERROR = 2017; // share mini game: image parse error
        public static final int SHARE_MINI_GAME_FAILED = 2018; // share mini game: failed
    }

    public static class ErrorMessage{
        /**
         * Kept beside the codes so that code and message stay paired; changing one should change
         * the other.
         */
        public static final String SHARE_MINI_GAME_IMAGE_ERROR = "预览图解析失败";
        public static final String SHARE_MINI_GAME_FAILED = "分享失败";
    }

    public static CGError WechatPayInitFailed() {
        // Every factory here goes through createUnKnowError, so all these errors carry the same
        // category and differ only by code and message.
        return CGError.createUnKnowError(WechatPayInitFailed, "微信初始化失败");
    }

    public static CGError WechatClientIssue() {
        return CGError.createUnKnowError(WechatClientIssue, "微信登录不支持");
    }

    public static CGError WechatUserCancel() {
        return CGError.createUnKnowError(WechatUserCancel, "取消授权");
    }

    public static CGError WechatAuthorizeFailed() {
        return CGError.createUnKnowError(WechatAuthorizeFailed, "微信授权失败");
    }

    public static CGError WechatDiffId() {
        return CGError.createUnKnowError(WechatDiffId, "WeChat: Inconsistent WeChat accounts");
    }

    public static CGError WechatNotInstall() {
        return CGError.createUnKnowError(WechatNotInstall, "请安装微信客户端");
    }

    public static CGError WechatNotInWhiteList() {
        return CGError.createUnKnowError(WechatNotInWhiteList, "WeChat: Not in White List");
    }

    public static CGError WechatGetUserDataFailed() {
        return CGError.createUnKnowError(WechatGetUserDataFailed, "获取账户信息失败");
    }

    public static CGError WechatException() {
        return CGError.createUnKnowError(WechatException, "未定义异常");
    }

    public static CGError WechatParamsExceedLimit() {
        return CGError.createUnKnowError(WechatParamsExceedLimit, "跳转微信小程序，参数长度超出限制");
    }

    public static CGError WechatLaunchMiniProgramFailed() {
        return CGError.createUnKnowError(WechatLaunchMiniProgramFailed, "跳转微信并打开小程序失败");
    }

    public static CGError WechatLaunchMiniProgramConfigureError() {
        return CGError.createUnKnowError(WechatLaunchMiniProgramConfigureError, "跳转微信小程序，参数配置错误");
    }

    public static CGError WechatMissStoragePermission() {
        return CGError.createUnKnowError(WechatMissStoragePermission, "缺少存储权限，无法读取本地图片");
    }

    public static CGError shareMiniGameImageError(){
        return CGError.createUnKnowError(ErrorCode.SHARE_MINI_GAME_IMAGE_ERROR, ErrorMessage.SHARE_MINI_GAME_IMAGE_ERROR);
    }

    public static CGError shareMiniGameFailed(){
        return CGError.createUnKnowError(ErrorCode.SHARE_MINI_GAME_FAILED, ErrorMessage.SHARE_MINI_GAME_FAILED);
    }
}
