/*
 * A transparent, undimmed loading dialog whose iv_ing image spins continuously while it is shown.
 * Each show starts a new 1000 ms rotation and installs a dismiss listener that ends the animator
 * and drops it.
 */
package com.caltanix.sdk.account.cn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.ResourceUtils;

public class DDLoadingDialog extends BaseDialog {
    private ImageView iv_ing;
    private ObjectAnimator objectAnimator = null;
    private long duration = 1000;

    public DDLoadingDialog(Context context) {
        super(context);
    }

    protected DDLoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public DDLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the window background stays transparent each time the dialog
        // reappears.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // A dim amount of 0 leaves the screen behind the dialog at full brightness.
        window.setDimAmount(0.0f);
    }

    @Override
    public void show() {
        super.show();
        startAnim();
        // Set after the animation starts. Each show replaces the listener, so one dismiss ends the
        // current animator.
        this.setOnDismissListener(new OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                endAnim();
            }
        });
    }

    private void startAnim() {
        // Taps outside the dialog do not cancel it.
        setCanceledOnTouchOutside(false);
        // Looked up after super.show, once the content exists, using the current activity's
        // resources.
        iv_ing = (ImageView) this.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "iv_ing"));
        objectAnimator = ObjectAnimator.ofFloat(iv_ing, "rotation", 0.0f, 360.0f);
        objectAnimator.setDuration(duration);
        // -1 is ObjectAnimator.INFINITE; each cycle restarts at 0 degrees.
        objectAnimator.setRepeatCount(-1);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.start();
    }

    private void endAnim(){
        if (objectAnimator != null){
            // end() jumps to the final value of 360 and stops; nulling the field lets the next
            // show create a fresh animator.
            objectAnimator.end();
            objectAnimator = null;
        }
        iv_ing = null;
    }

    @Override
    public String getViewName() {
        return "dialog_common_loading";
    }
}
