/*
 * A PopupWindow base for the account screens, which WindowManagerCN keeps on a stack. The main
 * constructor binds annotated fields against the content view, sets up touch and focus, and stores
 * the subclass's window type. The two-argument constructor also wires the back and close buttons,
 * using the manager's stack size. dismiss uses a shared Operation flag: after back or hide has set
 * the flag, it closes the popup and calls windowFinish; otherwise it turns the call into a back
 * request. A single static loading dialog is shown and dismissed on the UI thread through the
 * manager, and createWindowById maps each WindowId to a concrete window.
 */
package com.caltanix.sdk.account.cn.views;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.cn.view.DDLoadingDialog;
import com.caltanix.sdk.utils.ResourceUtils;

public abstract class BaseWindow extends PopupWindow{

    private static final String TAG = "BaseWindow";
    /**
     * Read by the close button to choose between hiding and clearing all windows.
     */
    protected WindowId id;
    protected View view;
    /**
     * None by default; back and hide set it before the popup is closed, and dismiss resets it to
     * None afterwards.
     */
    private Operation operation;
    /**
     * A single static loading dialog is shared by all windows. It belongs to the activity that
     * was current when it was created, and is created again once another activity is current.
     */
    private static DDLoadingDialog dialog;
    /**
     * Replaced in the constructor by getWindowType(), and compared in back().
     */
    private String windowType = "MainLoginWindow";
    public interface CallBack {
        void callback(CGError cgerr);
    }
    /**
     * Set through setCallBack; nothing in this class invokes it.
     */
    public CallBack callBack ;

    /**
     * Called after a real dismiss and from the back button's click handler.
     */
    protected abstract void windowFinish();

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    private enum Operation {
        None,
        Back,
        Hide,
    }

    public BaseWindow(View contentView, WindowId id, int width, int height) {
        super(contentView, width, height);
        // Binding runs inside this constructor, before a subclass's field initializers run, so a
        // bound subclass field that had an initializer would be reassigned after this call.
        ViewBindUtils.BindAnalyz(this, contentView);
        this.view = contentView;
        this.id = id;
        this.operation = Operation.None;
        this.setBackgroundDrawable(null);
        this.setTouchable(true);
        this.setFocusable(true);
        this.setOutsideTouchable(false);    //此属性控制的是点击out_side区域窗口是否消失
        // The animation style is looked up through the activity that is current at construction
        // time.
        this.setAnimationStyle(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(),"popwin_anim"));
        // Touches inside the content view's hit rect return false and go on to the window; touches
        // outside return true and are consumed.
        this.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Rect rect = new Rect();
                v.getHitRect(rect);
                if(rect.contains((int)event.getX(), (int)event.getY())) {    //点击了内部区域
                    return false;    //此处返回false表示点击事件仍然有效
                }

                return true;    //表示点击事件失效
            }
        });
        // This is called from the superclass constructor before subclass fields are initialized,
        // so overrides must return a constant.
        windowType = getWindowType();
}
    //去除底部虚拟导航栏
    public void hideNavigationBar(final PopupWindow popupWindow) {
        // The listener applies the same immersive flags again whenever the system changes UI
        // visibility, so the navigation bar is hidden again after it reappears.
        popupWindow.getContentView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        popupWindow.getContentView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                popupWindow.getContentView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        });
    }

    public BaseWindow(View contentView, WindowId id) {
        // Uses WRAP_CONTENT for both sizes; subclasses can override them after this call.
        this(contentView, id, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageButton backBt = (ImageButton) contentView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(),"com_funplus_sdk_account_back_button"));
        if (backBt != null) {
            // The stack size is read when the window is built: with an empty stack the back button
            // is hidden and gets no listener.
            if (WindowManagerCN.getInstance().getStackSize()<1)
                backBt.setVisibility(View.GONE);
            else
                backBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stack is checked again at click time: if it is empty, all windows
                        // are cleared; otherwise this window finishes and then pops back.
                        if (WindowManagerCN.getInstance().getStackSize()<1) {
                            WindowManagerCN.getInstance().clearWindows();
                            windowFinish();
                        } else{
                            windowFinish();
                            back();
                        }
                    }
                });
        }
        ImageButton closeBt = (ImageButton) contentView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(),"com_funplus_sdk_account_close_button"));     //跳过按钮
        if (closeBt != null)
            closeBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the main login window, alone on the stack, is hidden and kept; in every
                    // other case the close button clears every window.
                    if (id == WindowId.MainLogin && WindowManagerCN.getInstance().getStackSize() == 1) { //隐藏
                        WindowManagerCN.getInstance().hideLastWindow();
                    } else {    //否则跳过所有窗口
                        WindowManagerCN.getInstance().clearWindows();
                    }
                }
            });
    }

    /**
     * Runs on the UI thread. The shared dialog is reused unless its owner is no longer the current
     * activity, and it is shown only when it is not already showing, so repeated calls do not
     * stack dialogs.
     */
    public static void showLoadingDialog() {
        WindowManagerCN.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null || dialog.getOwnerActivity() != ContextConstantUtils.getCurrentActivity()) {
                    dialog = new DDLoadingDialog(ContextConstantUtils.getCurrentActivity(), ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(),"dd_dialog_fullscreen"));
                    dialog.setOwnerActivity(ContextConstantUtils.getCurrentActivity());
                }
                if (!dialog.isShowing())
                    dialog.show();
            }
        });
    }

    /**
     * Does nothing when no dialog exists yet or it is already hidden.
     */
    public static void dismissLoadingDialog() {
        WindowManagerCN.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Create windows with Id
     * 
     * @param id
     *            enumerate variables
     * @return The window which is created by parameter
     */
    public static BaseWindow createWindowById(WindowId id) {
        // Any id without a case here falls through to null, so callers must handle a null window.
        switch (id) {
            case MainLogin: // 用户登录注册主界面
                return new MainLoginWindow();
            case EmailLogin: // 邮箱登录
                return new EmailLoginWindow();
            case EmailRegister: // 邮箱注册界面
                return new RegisterWindow();
            case ResetPassword: // 重置密码界面
                return new ResetPasswordWindow();
            case ChangePassword: // 从个人中心重置邮箱账号密码
                return new ChangePasswordWindow();
            case UserCenter: // 用户中心
                return new UserCenterWindow();
            case DDUserCenter:
                return new DDUserCenterWindow();
            case PhoneVerifyCode:
                return new VerifyCodeWindow();
            case MobileRegister:
                return new MobileRegisterWindow();
            case MobileSetPassword:
                return new SetMobilePasswordWindow();
            case BindIdCardVertical:
                return new IdCardCommitWindowVertical();
            case BindPhone:
                return new BindMobileWindow();
            case ContinueDeleteAccount:
                return new ContinueDeleteAccountWindow();
            case ClearLoginStatus:
                return new ClearLoginStatusWindow();
        }
        return null;
    }

    /**
     * Show this window at specified location
     * 
     * @param parent
     *            Anchor window
     * @param gravity
     *            The gravity which controls the placement of the popup window
     * @param x
     *            the popup's x location offset
     * @param y
     *            the popup's y location offset
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // reload runs after the popup is shown, so a subclass refreshes its content on every show.
        super.showAtLocation(parent, gravity, x, y);
        reload();
    }

    @Override
    public void dismiss() {
        // 被窗口管理器弹出新的窗口时调用此接口或窗口管理器弹出窗口时调用关闭时调用此接口 其他情况下不能直接调用此接口
        if (!operation.equals(Operation.None)) {
            super.dismiss();
            setOperation(Operation.None);
            // Notify the WindowManagerCN to deal with something after its operating
            windowFinish();
        } else { // 窗口自己调用此接口仅处理成返回上一窗口
            back();
        }
    }
    /**
     * 1. Pop up previous windows
     * 2. Internal methods
     * 3. Manual call is prohibited
     */
    protected void back() {
        // A window whose type is SetMobilePasswordWindow never goes back through this method.
        if (!TextUtils.isEmpty(windowType) && windowType.equals("SetMobilePasswordWindow")){
            return;
        }
        // With one window on the stack and canBeClosedByUser false, the back request is ignored.
        if (WindowManagerCN.getInstance().getStackSize() > 1 || canBeClosedByUser()) {
            setOperation(Operation.Back);
            WindowManagerCN.getInstance().popWindow();
        }
    }
    /**
     * 1. Hide this window
     * 2. Internal methods
     * 3. Manual call is prohibited
     */
    protected void hide(){
        // The flag is set before dismiss so that dismiss closes the window instead of treating the
        // call as back.
        dismissLoadingDialog();
        setOperation(Operation.Hide);
        dismiss();
    }

    /**
     * The setter is synchronized on this window.
     */
    private synchronized void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * 
     * Description: 窗口能不能被用户手动关闭
     * 
     */
    protected boolean canBeClosedByUser() {
        // Default is false, so a window alone on the stack cannot be backed out of unless a
        // subclass overrides this.
        return false;
    }

    /**
     * 
     * Description: 用于用户再一次显示该窗口时刷新窗口的具体内容
     * 
     */
    public void reload() {}
    
    public void onReShow() {}
    

    /**
     * Read once in the constructor and stored in windowType.
     */
    public abstract String getWindowType();
}
