/*
 * Base popup window that wraps a given view at its natural size and takes focus. The constructor
 * binds annotated fields to the view and, when the layout has a back button, makes that button
 * dismiss the window. Each showAtLocation call shows the window and then runs the reload() hook,
 * which subclasses override to refresh or restyle on every show.
 */
package com.caltanix.sdk.payment.cn.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.utils.ResourceUtils;

public abstract class BaseWindow extends PopupWindow  {

    private enum Operation {
        None,
        Back,
        Hide
    }

    private View view;

    private Operation operation;


    public BaseWindow(View v) {
        super(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view = v;
        operation = Operation.None;
        /*
         * 设置窗口的背景
         */
        this.setBackgroundDrawable(null);

        /*
         * 设置窗口可用
         */
        this.setTouchable(true);
        /*
         * popupwindow能否获得焦点
         */
        this.setFocusable(true);
        /*
         * 点击窗口外边窗口不消失.
         */
        this.setOutsideTouchable(false);
        /*
         * 设置触摸监听，拦截PopupWindow区域外的触摸事件
         */
        this.setTouchInterceptor(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch point inside v's hit rectangle returns false, so the popup handles the
                // touch. Any other point returns true and the event is consumed.
                Rect rc = new Rect();
                v.getHitRect(rc);
                if (rc.contains((int)event.getX(), (int)event.getY())) {
                    return false;
                }
                else {
                    return true;
                }
            }

        });

        /*
         * 设置动画效果
         */
        this.setAnimationStyle(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));

        /*
         * View事件绑定
         */
        ViewBindUtils.BindAnalyz(this, view);

        // Binding above finishes before any subclass constructor body runs. The back button is
        // looked up by resource name; a layout without it gives null, and then no listener is set.
        final ImageButton backButton = view.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "com_funplus_sdk_account_back_button"));

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // reload() runs after super, so the window is already showing when the hook runs.
        reload();
    }

    protected void hide() {
        setOperation(Operation.Hide);
        this.dismiss();
    }
    private synchronized void setOperation(Operation o) {
        operation = o;
    }

    public void reload() {};

    protected boolean canBeClosedByUser() {
        return false;
    }


}
