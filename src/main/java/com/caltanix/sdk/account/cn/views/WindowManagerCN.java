/*
 * Keeps one stack of account windows for the CN account flow, and routes their show, hide, pop and
 * clear steps through a Handler on the main looper. Callers on any thread therefore have their
 * window changes applied on the UI thread, in the order they were posted. Showing a window either
 * re-displays the top window when its id matches, or hides the current top and pushes a new one;
 * popping dismisses the top and re-shows the one beneath it. Login, bind and password results are
 * also posted to the main thread, where they dismiss the shared loading dialog, show a toast or
 * pass the result to the password windows. A delayed cancel message turns a social login that gets
 * no answer into a login-cancel error.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.account.cn.Utils.DialogId;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;
import com.caltanix.sdk.utils.view.UIUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

public class WindowManagerCN {
    private static final String LOG_TAG = "WindowManagerCN";
    private static final WindowManagerCN instance = new WindowManagerCN();
    /**
     * Message code for the social-login cancel timer; onResume sends it with a 4000 ms delay, and
     * onLoginSuccess and onLoginError remove it so a late timer cannot report a cancel.
     */
    public static final int CANCEL_WHAT = 1000;
    /**
     * Static and public; onResume arms the cancel timer only while this is true, and every login
     * result path resets it to false.
     */
    public static boolean isSocialLogin = false;

    /**
     * Dialogs keyed by id; adding a second dialog under the same id replaces the first, and this
     * class only reads the BindPhone entry.
     */
    private Map<DialogId, Dialog> dialogs = new HashMap<>();

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first so normal message handling still happens; only
            // CANCEL_WHAT then becomes a LoginCancel error, whose extra is set here because
            // onLoginError shows getExtra as the toast.
            super.dispatchMessage(msg);
            if (msg.what == CANCEL_WHAT) {
                isSocialLogin = false;//social 登入取消
                CGError cgError = CGError.LoginCancel;
                cgError.setExtra(CGAccountCNError.CGAccountCNErrorMessage.LoginCancel);
                onLoginError(cgError);
            }
        }
    };
    /**
     * The top entry is the visible window; entries below it have been hidden, not dismissed, so
     * they can be shown again by popWindow.
     */
    private Stack<BaseWindow> windowStack;
    private String[] registerInfo = null;
    /**
     * Starts as PHONE_MODIFY until setModifySecreteType changes it; nothing in this class reads it
     * except the getter.
     */
    private ModifySecreteType modifySecreteType = ModifySecreteType.PHONE_MODIFY;

    private WindowManagerCN() {
        windowStack = new Stack<>();
    }

    public static WindowManagerCN getInstance() {
        return instance;
    }

    /**
     * 判断用户中心是否存在于窗口栈中
     *
     * @return
     */
    public boolean isUserCenterInStack(){
        // True if either user-center variant is anywhere in the stack, not only on top.
        return isWindowInStack(WindowId.UserCenter) || isWindowInStack(WindowId.DDUserCenter);
    }
    public boolean isMainLoginInStack(){
        return isWindowInStack(WindowId.MainLogin) || isWindowInStack(WindowId.EmailLogin);
    }

    public boolean isShowWindow(WindowId windowId){
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("call showClearLoginStatusAllDevices isShowWindow size:" + windowStack.size()).build());
        return isWindowInStack(windowId);
    }

    public boolean isResetPasswordInStack(){
        return isWindowInStack(WindowId.ResetPassword);
    }

    public boolean isChangePasswordInStack(){
        return isWindowInStack(WindowId.ChangePassword);
    }
    /**
     * Scans from the bottom of the stack upward and stops at the first id match. This is not
     * posted, so it only sees pushes and pops whose runnables have already run.
     */
    private boolean isWindowInStack(WindowId windowId){
        boolean isInStack = false;
        for (BaseWindow window : windowStack) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("call showClearLoginStatusAllDevices window.id:" + window.id.name()).build());
            if (window.id.equals(windowId)) {
                isInStack = true;
                break;
            }
        }
        return isInStack;
    }
    /**
     * 显示登录入口界面
     */
    public void showLogin() {
        showWindow(WindowId.MainLogin);
    }

    /**
     * 显示用户中心
     */
    public void showUserCenter() {
        // Every account type other than Email gets the DD user center.
        if (CGAccountCN.getInstance().getSession().getAccountType() != CGAccountType.Email)
            showWindow(WindowId.DDUserCenter);
        else {
            showWindow(WindowId.UserCenter);
        }
    }

    /**
     * 继续注销账号
     */
    public void showContinueDeleteAccountWindow() {
        showWindow(WindowId.ContinueDeleteAccount);
    }

    /**
     * 显示修改密码
     */
    public void showChangePassword() {
        showWindow(WindowId.ChangePassword);
    }

    /**
     * 显示Email登录
     */
    public void showEmailAccount() {
        showWindow(WindowId.EmailLogin);
    }


    /**
     * 显示实名认证界面
     */
    public void showIdCard() {
        // Does nothing at all when the ID-card screen is disabled.
        if (CGAccountCN.getInstance().isEnableShowIdCard())
            showWindow(WindowId.BindIdCardVertical);
    }

    /**
     * 清除所有 windows，展示特定 window
     *
     * @param windowId
     */
    public void clearExceptedWindow(WindowId windowId) {
        // Both calls post to the same handler, so the clear runs before the new window is pushed;
        // for example, a stack of MainLogin and EmailLogin ends as a stack holding only windowId.
        clearWindows();
        showWindow(windowId);
    }

    public void showWindow(final WindowId windowId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UIUtils.setScaleFactor(ContextConstantUtils.getActiveContext());
                // If the top already has this id, it is shown again with onReShow instead of a
                // duplicate being pushed; calling showChangePassword twice leaves a single
                // ChangePassword entry.
                if (!windowStack.isEmpty() && windowStack.peek().id.equals(windowId)) {
                    if (windowStack.peek().id.equals(windowId)) {
                        displayWindow(windowStack.peek());
                        windowStack.peek().onReShow();
                    }
                } else {
                    pushWindow(BaseWindow.createWindowById(windowId));
                }
            }
        });
    }

    public void showWindow(final BaseWindow window) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UIUtils.setScaleFactor(ContextConstantUtils.getActiveContext());
                // If the ids match, the passed instance is never shown; the existing top window is
                // re-shown in its place.
                if (!windowStack.isEmpty() && windowStack.peek().id.equals(window.id)) {
                    if (windowStack.peek().id.equals(window.id)) {
                        displayWindow(windowStack.peek());
                        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("call showClearLoginStatusAllDevices onReShow").build());
                        windowStack.peek().onReShow();
                    }
                } else {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("call showClearLoginStatusAllDevices pushWindow").build());
                    pushWindow(window);
                }}
        });
    }

    protected void saveRegisterInfo(String... values) {
        registerInfo = values;
    }

    public void setModifySecreteType(ModifySecreteType type) {
        modifySecreteType = type;
    }

    public ModifySecreteType getModifySecreteType() {
        return modifySecreteType;
    }

    protected String[] getRegisterInfo() {
        return this.registerInfo;
    }

    /**
     * Hides the old top first so only one window is visible. It is called directly, from inside
     * showWindow's posted runnable, and displayWindow then posts the actual showing for a later
     * pass.
     */
    protected void pushWindow(final BaseWindow window) {
        if (!windowStack.isEmpty()) {
            windowStack.peek().hide();
        }
        windowStack.add(window);
        displayWindow(window);
    }

    protected void popWindow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (windowStack.isEmpty()) {
                    return;
                }
                // The popped window is dismissed rather than hidden, because it leaves the stack
                // for good; the new top then gets onReShow.
                BaseWindow lastWindow = windowStack.pop();
                lastWindow.dismiss();
                if (!windowStack.isEmpty()) {
                    displayWindow(windowStack.peek());
                    windowStack.peek().onReShow();
                }
            }
        });
    }

    /**
     * Hides every window before emptying the stack, so nothing stays on screen after its entry is
     * dropped.
     */
    public void clearWindows() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<BaseWindow> iter = windowStack.iterator();
                    while (iter.hasNext()) {
                        BaseWindow currentWindow = iter.next();
                        currentWindow.hide();
                    }
                    windowStack.clear();
                }
            });
        }
    }

    /**
     * Runs on the caller's thread and leaves the window in the stack, so a later show or pop can
     * bring it back.
     */
    protected void hideLastWindow() {
        if (!windowStack.isEmpty()) {
            windowStack.peek().hide();
        }
    }

    public int getStackSize() {
        return windowStack.size();
    }

    /**
     * Posted so showAtLocation runs on the main thread, centred with no offset over the decor view
     * of whichever activity is current when the runnable runs.
     */
    private void displayWindow(final BaseWindow window) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View decorView = ContextConstantUtils.getCurrentActivity().getWindow().getDecorView();
                window.showAtLocation(decorView, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Returns a non-zero value only in landscape, as the width difference between the real and the
     * usable display size; for example, a real width of 2400 and a usable width of 2280 give 120.
     * Portrait, or any exception, returns 0.
     */
    public static int getNavBarHeight(Activity activity) {
        int navigationBarHeight = 0;
        try {
            int orientation = activity.getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                Point appUsableSize = new Point();
                display.getRealSize(size);
                display.getSize(appUsableSize);
                navigationBarHeight = Math.abs(size.x - appUsableSize.x);
                Log.e(LOG_TAG, "getNavBarHeight :" + size.toString() + appUsableSize.toString() + "  " + navigationBarHeight);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getNavBarHeight error :" + e.getMessage());
        }
        return navigationBarHeight;
    }

    /**
     * Removing CANCEL_WHAT before posting stops an armed cancel timer from reporting a cancel
     * after a success. clearWindows posts again, so the clear happens one handler pass after the
     * loading dialog is dismissed.
     */
    public void onLoginSuccess() {
        isSocialLogin = false;//social 登入此变量为true, 登入成功置为false；
        handler.removeMessages(CANCEL_WHAT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseWindow.dismissLoadingDialog();
                clearWindows();
            }
        });
    }

    /**
     * Shows the error's extra text rather than its message; the cancel path fills that extra
     * before calling here.
     */
    public void onLoginError(final CGError error) {
        isSocialLogin = false;//social 登入此变量为true, 登入失败置为false；
        handler.removeMessages(CANCEL_WHAT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseWindow.dismissLoadingDialog();
                toastMessage(error.getExtra());
            }
        });
    }

    public void addDialog(DialogId dialogId, Dialog dialog) {
        dialogs.put(dialogId, dialog);
    }

    public void onBindAccountSuccess() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Closes the bind-phone dialog if it is showing, then refreshes the DD user center
                // only if it is the top window.
                Dialog dialog = dialogs.get(DialogId.BindPhone);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!windowStack.isEmpty()) {
                    if (WindowId.DDUserCenter == windowStack.peek().id) {
                        windowStack.peek().reload();
                    }
                }
                BaseWindow.dismissLoadingDialog();
                toastMessage(ResourceUtils.getString(ContextConstantUtils.getActiveContext(), "dd_account_bind_success"));
            }
        });
    }

    public boolean bindPhoneIsShowing() {
        Dialog dialog = dialogs.get(DialogId.BindPhone);
        return dialog != null && dialog.isShowing();
    }

    public void reloadDDUserCenter() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (windowStack != null && !windowStack.isEmpty()) {
                    if (WindowId.DDUserCenter == windowStack.peek().id) {
                        windowStack.peek().reload();
                    }
                }
            }
        });
    }

    /**
     * Prefers the error message; TextUtils.isEmpty treats null as empty, so a null or blank
     * message falls back to the extra.
     */
    public void onBindAccountError(final CGError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseWindow.dismissLoadingDialog();

                if (!TextUtils.isEmpty(error.getMessage())) {
                    toastMessage(error.getMessage());
                } else {
                    toastMessage(error.getExtra());
                }
            }
        });
    }

    /**
     * Always posts, so a toast asked for from inside another posted runnable appears only after
     * that runnable has finished.
     */
    public void toastMessage(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().toastMessage(msg);
            }
        });
    }

    /**
     * Uses the given context and the platform Toast directly instead of the shared ToastUtil.
     */
    public void toastMakeTextOnUIThread(final Context context, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * The password callbacks below all go to static methods of the password windows on the main
     * thread, whether or not such a window is on the stack.
     */
    public void onChangePasswordPending(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChangePasswordWindow.onChangePasswordPending(msg);
            }
        });
    }

    public void onChangePasswordError(final CGError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChangePasswordWindow.onChangePasswordError(error);
            }
        });
    }

    public void onResetPasswordPending(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResetPasswordWindow.onResetPasswordPending(msg);
            }
        });
    }

    public void onResetPasswordError(final CGError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ResetPasswordWindow.onResetPasswordError(error);
            }
        });
    }

    /**
     * On resume during a social login, the flag is cleared at once and a cancel is armed for 4000
     * ms later. If no login result removes it first, the handler reports LoginCancel; because the
     * flag is already false, a second resume does not arm the timer again.
     */
    public void onResume() {
        if (handler != null && isSocialLogin) {
            isSocialLogin = false;//social 登入此变量为true, 无响应即为取消登入，直接设置为false；
            handler.removeMessages(CANCEL_WHAT);
            handler.sendEmptyMessageDelayed(CANCEL_WHAT, 4000);
        }
    }

    public void onLogout() {
        clearWindows();
    }

    public enum ModifySecreteType {
        PHONE_MODIFY,
        PHONE_REGISTER,
        QUICK_BINDING,
        LINKING,
        EMAIL_REGISTER
    }

    /**
     * The parameters are sent as one JSON string, under the self-attribution event name with the
     * given event type.
     */
    public void reportBI(String eventType , JSONObject parameters){
        CGBi.getInstance().sdkInnerEventReport(eventType, BiSingleEventName.self_attribution_event, parameters.toString());
    }
}
