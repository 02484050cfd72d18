/*
 * Applies the game's decision on continuing account removal through the CN window manager. A
 * not-allowed decision shows a toast with the game's reason, a hide-user-center decision clears
 * the SDK windows, and every other value opens the continue-deletion window.
 */
package com.caltanix.sdk.account.cn;

import android.text.TextUtils;

import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcess;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcessData;

public class CGAccountRemovalCNPresenter implements CGAccountRemovalCNInterface {

    /**
     * 游戏侧提供的不允许注销时的 toast Message 的最大长度.
     */
    public static final int toastLength = 50;
    /**
     * Fallback toast text, used when the game's reason cannot be shown.
     */
    public static final String toast = "\u7528\u6237\u53d6\u6d88\u6ce8\u9500\u8d26\u53f7";

    /**
     * 游戏通知继续注销账号.
     * 不允许注销时弹出 toast 说明原因；隐藏用户中心时清除窗口；否则显示继续注销的窗口
     */
    @Override
    public void continueDeleteAccountProcess(CGSRemoveAccountProcessData dataBean) {
        // A null bean returns at once, so no toast or window change happens.
        if (dataBean == null)
            return;

        if (CGSRemoveAccountProcess.notAllowed == dataBean.deleteAccountProcess) {
            String reason = dataBean.deleteNotAllowedReason;
            // 游戏没有提供 toast 的内容，或传递的长度过大时，使用默认的 toast 内容
            if (TextUtils.isEmpty(reason) || reason.length() > toastLength) {
                reason = toast;
            }
            WindowManagerCN.getInstance().toastMessage(reason);
        } else if (CGSRemoveAccountProcess.hideSDKUserCenterForGameUI == dataBean.deleteAccountProcess) {
            WindowManagerCN.getInstance().clearWindows();
        } else {
            WindowManagerCN.getInstance().showContinueDeleteAccountWindow();
        }
    }

    @Override
    public void reloadDDUserCenter() {
        WindowManagerCN.getInstance().reloadDDUserCenter();
    }
}
