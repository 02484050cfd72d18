/*
 * Shows a change-password form, checks its three fields locally, and passes a valid old/new pair
 * to CGAccountCN.changePassword after showing the shared loading dialog. The result arrives
 * through the two static methods at the end of the class. Each of them dismisses that loading
 * dialog, then either shows a centered success popup or toasts the error text. The constructor and
 * both static callbacks read the current activity from ContextConstantUtils, so an activity must
 * be current whenever they run.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.utils.ResourceUtils;

public class ChangePasswordWindow extends BaseWindow {


    /**
     * Applies to all three fields, so a 5-character old password is refused before any request is
     * made.
     */
    private static final int MIN_PASSWORD_LEN = 6;

    @ViewBindId(id = "com_funplus_sdk_account_back_button")
    private ImageButton mBackBt;

    @ViewBindId(id = "com_funplus_sdk_account_title_tv")
    private TextView mTitle;

    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    private ImageButton mCloseBt;

    @ViewBindId(id = "dd_account_old_password_field")
    private EditText oldPasswordField;

    @ViewBindId(id = "dd_account_new_password_field")
    private EditText newPasswordField;

    @ViewBindId(id = "dd_account_re_enter_new_password_field")
    private EditText confirmPasswordField;

    @ViewBindId(id = "dd_account_change_password_button")
    private Button changePasswordBtn;

    /**
     * The layout is inflated for each window, so an activity must already be current at that
     * point.
     */
    private static View inflateView() {
        // Has to be static because it runs as the argument to super(), before this instance
        // exists.
        Activity activeActivity = ContextConstantUtils.getCurrentActivity();
        LayoutInflater layoutInflater = (LayoutInflater) activeActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(ResourceUtils.getLayoutId(activeActivity, "dd_account_change_password"), null);
    }

    public ChangePasswordWindow() {
        super(inflateView(), WindowId.ChangePassword);

        // The application context is captured once here and reused by the click listener for
        // string lookups and toasts.
        final Context context = ContextConstantUtils.getCurrentActivity().getApplicationContext();
        // Clearing the transformation method shows the old password as plain text; the fields
        // start empty.
        oldPasswordField.setTransformationMethod(null);
        oldPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        initTitleBar();
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPassword = oldPasswordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();
                // The checks run in order and stop at the first failure. An empty field gets the
                // same minimum-length message as a short one.
                if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                    Toast.makeText(context.getApplicationContext(), ResourceUtils.getString(context, "dd_account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Example: old "abc123" and new "abcdef" pass this check, but a 5-character
                // confirmation stops here with the length message.
                if (oldPassword.length() < MIN_PASSWORD_LEN || newPassword.length() < MIN_PASSWORD_LEN || confirmPassword.length() < MIN_PASSWORD_LEN) {
                    Toast.makeText(context, ResourceUtils.getString(context, "dd_account_error_min_password_len"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only an exact match passes. New "abcdef" with confirmation "abcdeg" shows the
                // mismatch message and sends nothing.
                if (confirmPassword.isEmpty() || !confirmPassword.equals(newPassword)) {
                    Toast.makeText(context, ResourceUtils.getString(context, "dd_account_error_password_not_match"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The loading dialog stays up until one of the static result methods below
                // dismisses it.
                showLoadingDialog();
                CGAccountCN.getInstance().changePassword(oldPassword, newPassword);
            }
        });

    }


    /**
     * Shows the back button and sets a fixed title. The close button keeps whatever visibility the
     * layout gives it.
     */
    private void initTitleBar(){
        mBackBt.setVisibility(View.VISIBLE);

        mTitle.setText("设置新密码");
        mTitle.setVisibility(View.VISIBLE);
    }


    /**
     * There is nothing to release when this window finishes.
     */
    @Override
    public void windowFinish() {

    }

    @Override
    public String getWindowType() {
        return "ChangePasswordWindow";
    }

    /**
     * Handles a successful change. It replaces the loading dialog with a popup over a dimmed
     * activity, and the popup's enter button is its exit.
     */
    public static void onChangePasswordPending(final String account) {

        BaseWindow.dismissLoadingDialog();
        final Context context = ContextConstantUtils.getCurrentActivity().getApplicationContext();

        View view = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(context, "dd_reset_password_success_dialog"), null);

        Button enterButton = (Button) view.findViewById(ResourceUtils.getId(context,"enter"));
        TextView msg = (TextView) view.findViewById(ResourceUtils.getId(context, "msg"));
        msg.setText("密码修改成功");
        ImageView image = (ImageView) view.findViewById(ResourceUtils.getId(context, "icon"));
        image.setImageResource(ResourceUtils.getDrawableId(context, "dd__checkmark_icon"));

        Display display = ContextConstantUtils.getCurrentActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // The popup is two thirds of the display width, so a 1080 px wide display gives 720. The
        // false argument makes the popup non-focusable.
        final PopupWindow dialog = new PopupWindow(view, width*2/3, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        dialog.setOutsideTouchable(false);

        // Consumes the back key on the message view and lets every other key pass on.
        msg.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }
                return false;
            }
        });

        // 设置背景透明
        final WindowManager.LayoutParams lp =ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        // Dims the activity to 60% opacity while the popup shows. The dismiss listener below sets
        // it back to full opacity.
        lp.alpha = 0.6f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                final WindowManager.LayoutParams lpN =ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                lpN.alpha = 1.0f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lpN);
            }
        });


        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Asks WindowManagerCN to clear its windows while keeping UserCenter, then
               // dismisses the popup, which also restores the activity's opacity.
               WindowManagerCN.getInstance().clearExceptedWindow(WindowId.UserCenter);
                dialog.dismiss();
            }
        });
        dialog.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * Handles a failed change. It drops the loading dialog and shows the error's extra text as a
     * long toast.
     */
    public static void onChangePasswordError(CGError error) {
        dismissLoadingDialog();
        Toast.makeText(ContextConstantUtils.getCurrentActivity(), error.getExtra(), Toast.LENGTH_LONG).show();
    }

}
