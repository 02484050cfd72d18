/*
 * Forwards account calls (login, account switch, new-user notice, logout and post-login handling)
 * to a media-channel account implementation loaded at run time. initialize must run first. It
 * loads the common jar and, if that works and the manifest meta-data names a package, creates
 * CGMediaAccount from that package and keeps it in a static field that all the other methods
 * share. Until then login, switchAccount and logout report CGError.LoginFailed through the
 * callback, while newUser and afterLoginDoSomething do nothing. Login, switch and new-user calls
 * are posted to the UI thread, while logout and post-login handling run on the caller's thread.
 */
package com.caltanix.sdk.account.cn.media;

import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChAccount;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.ClassLoader;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;

public class CGCnMediaAccountManager {
    public static String LOG_TAG = "[FUNC_CN_MEDIA_TAG]";

    public static String extraData;
    private static CGAbstractMediaChAccount mediaAccount;
    /**
     * Meta-data key whose value is the package holding the media account class.
     */
    private static String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";
    private static String CLASS_NAME = "CGMediaAccount";

    /**
     * 初始化
     */
    public static void initialize() {
        boolean isLoadSuccess = ClassLoader.getInstance().loadCommonJar(ContextConstantUtils.getActiveContext());
        String path = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);
        if (isLoadSuccess && !TextUtils.isEmpty(path)) {
            // The class name is the meta-data package joined to CLASS_NAME with a dot, so a value
            // of a.b gives a.b.CGMediaAccount. If loading fails or the meta-data is empty,
            // mediaAccount keeps its previous value.
            mediaAccount = (CGAbstractMediaChAccount) ClassLoader.getInstance().loadClass(String.format("%s.%s", path, CLASS_NAME), CGAbstractMediaChAccount.class);
        }
    }

    /**
     * 登录
     */
    public static void login(final CGCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call loginMedia login API!");
        if (mediaAccount == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "loginMedia fail: mediaAccount is null, call initialize first !");
            CGError error = CGError.LoginFailed;
            error.setExtra("loginMedia fail: mediaAccount is null, call initialize first !");
            // The error is delivered synchronously on the calling thread, and nothing is posted to
            // the UI thread.
            callback.onError(error);
        } else {
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs later on the UI thread, so the callback may fire after login has
                    // already returned.
                    mediaAccount.loginMedia(callback);
                }
            });
        }
    }

    /**
     * 切换账户
     */
    public static void switchAccount(final CGCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call switchAccount login API!");
        if (mediaAccount == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "switchAccount fail: mediaAccount is null, call initialize first !");
            CGError error = CGError.LoginFailed;
            error.setExtra("switchAccount fail: mediaAccount is null, call initialize first !");
            callback.onError(error);
        } else {
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaAccount.switchAccount(callback);
                }
            });
        }
    }

    /**
     * 新用户
     */
    public static void newUser(final String fpid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call newUser login API!");
        if (mediaAccount == null) {
            // Unlike login, a missing account is ignored silently and no error is reported.
            return;
        }
        CGMainThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaAccount.newUser(fpid);
            }
        });
    }

    /**
     * 注销账户
     */
    public static void logout(CGCallback callback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call newUser logout API!");
        if (mediaAccount == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "newUser logout fail: mediaAccount is null, call initialize first !");
            CGError error = CGError.LoginFailed;
            error.setExtra("newUser logout fail: mediaAccount is null, call initialize first !");
            callback.onError(error);
        } else {
            // This is called directly on the caller's thread, not posted to the UI thread like
            // login and switchAccount.
            mediaAccount.logOutMedia(callback);
        }
    }

    /**
     * 登录后处理
     */
    public static void afterLoginDoSomething(CGMediaLoginResultBean mediaLoginResultBean) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call loginMedia afterLoginDoSomething API!");
        // Both the loaded account and the result must be non-null, otherwise the call is skipped
        // without any error.
        if (mediaAccount != null && mediaLoginResultBean != null) {
            mediaAccount.afterLoginDoSomething(mediaLoginResultBean);
        }
    }
}
