/*
 * Shows the email and password login screen of the account SDK, built as a BaseWindow under the
 * window id EmailLogin. The layout is inflated from the current activity before the base class is
 * constructed, then annotated fields are bound and listeners wired. Login checks the email format
 * and password length locally, then shows a loading dialog and passes both values to CGAccountCN's
 * Email login. Register either opens the EmailRegister window directly or, when the module config
 * holds "email_register_warning", first shows a configurable warning dialog whose confirm button
 * opens it. Reset password and the back button depend on WindowManagerCN.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each annotated widget field is looked up by its resource id name and assigned by ViewBindUtils,
 * so the fields stay null until the constructor binds them.
 */
public class EmailLoginWindow extends BaseWindow {
    @ViewBindId(id = "com_funplus_sdk_account_back_button")
    public ImageButton mBackBt;
    // basewindow widegts
    @ViewBindId(id = "com_funplus_sdk_account_title_tv")
    public TextView mTitle;
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;
    @ViewBindId(id = "dd_account_email_field")
    private EditText emailField;
    @ViewBindId(id = "dd_account_password_field")
    private EditText passwordField;
    @ViewBindId(id = "dd_account_email_login_button")
    private Button loginButton;
    @ViewBindId(id = "dd_account_register")
    private TextView register;
    @ViewBindId(id = "dd_account_reset_password_clickable")
    private TextView resetPasswordClickable;

    /**
     * Inclusive lower bound on password length: a 5-character password is rejected with a toast,
     * while a 6-character one reaches the login call.
     */
    private static final int MIN_PASSWORD_LEN = 6;

    // 静态方法生成的view用于父类生成
    private static View inflateView() {
        // Static because it has to run inside the super(...) argument, before the instance exists;
        // a null current activity would throw here.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout params from the XML are not applied here.
        return inflater.inflate(ResourceUtils.getLayoutId(activity, "dd_account_email_login"), null);
    }

    public EmailLoginWindow() {
        super(inflateView(), WindowId.EmailLogin);
        // Binding has to come before any widget field is touched below, or those accesses would
        // throw NullPointerException.
        ViewBindUtils.BindAnalyz(this, view);
        // The cursor is hidden only when both the manufacturer and API level 29 match; every other
        // device keeps the default cursor, and both branches log.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && Build.VERSION.SDK_INT == 29) {
            Log.e("EmailLoginWindow", "emailField.setCursorVisible(false);");
            emailField.setCursorVisible(false);
        } else
            Log.e("EmailLoginWindow", "emailField.setCursorVisible(true);");

        // The application context is captured for the toasts and resource lookups made later
        // inside the click listeners.
        final Context context = ContextConstantUtils.getCurrentActivity().getApplicationContext();
        // Both fields start empty.
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();

        // Returning true consumes every touch on the content view, so touches do not reach views
        // behind the window.
        getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Only the back key is consumed; every other key returns false and is handled normally.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // With an empty window stack there is nothing to go back to, so the back button is removed
        // from layout; one or more stacked windows show it.
        if (WindowManagerCN.getInstance().getStackSize() < 1) {
            mBackBt.setVisibility(View.GONE);
        } else
            mBackBt.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.INVISIBLE);

        // The register link is built from HTML so its two parts get different colours.
        register.setText(Html.fromHtml("<font color =\"#cccccc\">没有账号?</font><font color =\"#fa981d\">立即注册</font>"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(context, ResourceUtils.getString(context, "dd_account_error_invalid_email"));
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(context, ResourceUtils.getString(context, "dd_account_error_min_password_len"));
                } else {
                    // The loading dialog is shown before login starts; the map keys "email" and
                    // "password" are what the Email login receives.
                    BaseWindow.showLoadingDialog();
                    Map<String, String> params = new HashMap<>();
                    params.put("email", email);
                    params.put("password", password);
                    CGAccountCN.getInstance().login(CGAccountType.Email, params);
                }
            }
        });
        resetPasswordClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManagerCN.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject moduleConfig = CGAccount.getInstance().getModuleConfig();
                // The mere presence of this key in the module config chooses the warning dialog
                // path over direct navigation.
                if (moduleConfig.has("email_register_warning")) {
                    Activity activity = ContextConstantUtils.getCurrentActivity();
                    View warningView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(context, "dd_register_warning_dialog"), null);
                    final TextView cancel = warningView.findViewById(ResourceUtils.getId(context, "cancel"));
                    final TextView confirm = warningView.findViewById(ResourceUtils.getId(context, "quick_login"));
                    confirm.setText("确 认");
                    final TextView warning_tx = warningView.findViewById(ResourceUtils.getId(context, "warning_tx"));
                    final TextView title_tx = warningView.findViewById(ResourceUtils.getId(context, "title_tx"));
                    TextPaint tp = title_tx.getPaint();
                    tp.setFakeBoldText(true);

                    boolean isHtml = false;
                    try {
                        JSONObject warningConfig = moduleConfig.getJSONObject("email_register_warning");
                        // Any is_html value other than the string "false" turns HTML rendering on;
                        // a missing key leaves plain text.
                        if (warningConfig.has("is_html") && !warningConfig.getString("is_html").equals("false")) {
                            isHtml = true;
                        }
                        // The title is filled and made visible only when configured; otherwise the
                        // title view keeps its layout visibility.
                        if (warningConfig.has("title")) {
                            title_tx.setText(warningConfig.getString("title"));
                            title_tx.setVisibility(View.VISIBLE);
                        }
                        // "data" is required: if it is missing, getString throws, control jumps to
                        // the catch, and no dialog appears.
                        String warningText = warningConfig.getString("data");
                        if (isHtml)
                            warning_tx.setText(Html.fromHtml(warningText));
                        else
                            warning_tx.setText(warningText);
                        // Makes long warning text scroll inside its view.
                        warning_tx.setMovementMethod(new ScrollingMovementMethod());
                        Dialog dialog = DialogUtil.buildNoNavigationDialog(ContextConstantUtils.getCurrentActivity(), warningView);
                        dialog.show();
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sets the modify type to EMAIL_REGISTER before showing the
                                // EmailRegister window, the same order as the direct path below,
                                // then dismisses the dialog.
                                WindowManagerCN.getInstance().setModifySecreteType(WindowManagerCN.ModifySecreteType.EMAIL_REGISTER);
                                WindowManagerCN.getInstance().showWindow(WindowId.EmailRegister);
                                dialog.dismiss();
                            }
                        });

                    } catch (JSONException e) {
                        // A malformed config only prints the stack trace, so the tap on register
                        // has no visible effect.
                        e.printStackTrace();
                    }
                } else {
                    WindowManagerCN.getInstance().setModifySecreteType(WindowManagerCN.ModifySecreteType.EMAIL_REGISTER);
                    WindowManagerCN.getInstance().showWindow(WindowId.EmailRegister);
                }
            }
        });
    }


    /**
     * Nothing is released when the window finishes.
     */
    @Override
    public void windowFinish() {

    }

    @Override
    protected boolean canBeClosedByUser() {
        // Allows the user to close this window.
        return true;
    }

    @Override
    public String getWindowType() {
        // Fixed type name reported for this window.
        return "EmailLoginWindow";
    }

}
