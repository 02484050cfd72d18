/*
 * Base for full-screen dialogs whose content comes either from a layout resource named by the
 * subclass's getViewName or from a view passed to setView. onCreate inflates or takes that view,
 * sets it as content and binds it through ViewBindUtils.BindAnalyz. It then sets the window to pan
 * for the soft keyboard and to hide the status and navigation bars in sticky immersive mode.
 */
package com.caltanix.sdk.account.cn.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.utils.ResourceUtils;

public abstract class BaseDialog extends Dialog {

    public BaseWindow.CallBack callBack;
    private View view;
    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Set only through the String overload below. For String arguments Java picks that overload
     * over Dialog.setTitle(CharSequence), so such a title is kept in this field and is not shown
     * by Dialog.
     */
    private String title;
    public void setTitle(String title) {
        this.title = title;
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setCallBack(BaseWindow.CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getViewName is empty, the view from setView is used, so setView must be called
        // before the dialog is first shown.
        if (!TextUtils.isEmpty(getViewName())) {

            // Both the layout lookup and the inflater use the current activity rather than the
            // dialog's own context.
            view = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), getViewName()), null);
        }
        setContentView(view);
        ViewBindUtils.BindAnalyz(this, view);

        // Back dismisses the dialog, but a touch outside it does not.
        setCancelable(true);

        setCanceledOnTouchOutside(false);
        final Window window = this.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);


        }
    }

    public void setView(View view) {
        this.view = view;
    }

    public abstract String getViewName();


    public interface CallBack {
        void callback(CGError error);
    }

}
