/*
 * Shows a two-button confirmation over the current activity. Confirming dismisses it and sends the
 * revoke request through the removal manager, while cancelling only dismisses it.
 */
package com.caltanix.sdk.account.removal;

import android.app.Activity;
import android.app.Dialog;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

/**
 * The dialog that offers to revoke a pending deletion.
 */
public class CGRemovalAccountDialogUtils {

    /** fromUserCenter: the user centre is reloaded once the deletion is revoked. */
    public static void showRevokeAccountView(final boolean fromUserCenter) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // A one-element array, because the button Runnables are built before buildDialog returns
        // the dialog. They read the slot only when tapped, by which time the dialog is stored.
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = DialogUtil.buildDialog(activity, "撤销注销", "账号正在注销中，撤销后可继续使用该账号。是否撤销注销申请？",
                "撤销注销", new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before the request starts, so it is gone while the
                        // call is in flight.
                        dialog[0].dismiss();
                        CGRemoveAccountManager.getInstance().revokeRemoveAccount(new CGRemoveAccountManager.RemovalCallBack() {
                            @Override
                            public void callback(AccountRemovalBean bean) {
                                // Shows a fixed confirmation when error is null, otherwise the
                                // error's extra text.
                                WindowManagerCN.getInstance().toastMessage(bean.error == null ? "已撤销注销申请" : bean.error.getExtra());
                                if (fromUserCenter) {
                                    // The reload follows both success and failure of the revoke.
                                    WindowManagerCN.getInstance().reloadDDUserCenter();
                                }
                            }
                        });
                    }
                }, "取消", new Runnable() {
                    @Override
                    public void run() {
                        dialog[0].dismiss();
                    }
                });
        dialog[0].show();
    }
}
