/*
 * Runs the email-and-password sign-up step. A click first checks the email format and a password
 * of at least MIN_PASSWORD_LEN characters locally, then asks the account to validate the email.
 * When that succeeds, a stored verify type picks between registering at once and handing the email
 * and password to the window manager for the verification-code window. Both outcomes of the server
 * check dismiss the loading dialog.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.regex.Matcher;

public class RegisterWindow extends BaseWindow {
    private static final int MIN_PASSWORD_LEN = 6;

    private static View inflateView() {
        // Inflated for each window from the activity current at that time.
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        LayoutInflater inflater = (LayoutInflater) currentActivity.getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(ResourceUtils.getLayoutId(currentActivity, "dd_account_register"), null);
    }

    @ViewBindId(id = "dd_account_email_field")
    private EditText emailField;

    @ViewBindId(id = "dd_account_password_field")
    private EditText passwordField;

    @ViewBindId(id = "dd_account_register_button")
    private Button registerBtn;

    @ViewBindId(id = "com_funplus_sdk_account_back_button")
    private ImageButton mBackBt;
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    private ImageButton mCloseBt;
    @ViewBindId(id = "com_funplus_sdk_account_title_tv")
    private TextView mTitle;


    @Override
    public void windowFinish() {

    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }


    public RegisterWindow() {
        super(inflateView(), WindowId.EmailRegister);

        ViewBindUtils.BindAnalyz(this, view);
        // On one manufacturer at API level 29, the email field's cursor is hidden. Either way a
        // line is logged at error level.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && Build.VERSION.SDK_INT == 29) {
            Log.e("RegisterWindow", "emailField.setCursorVisible(false);");
            emailField.setCursorVisible(false);
        } else {
            Log.e("RegisterWindow", "emailField.setCursorVisible(true);");
        }
        Context applicationContext = ContextConstantUtils.getCurrentActivity().getApplicationContext();
        mBackBt.setVisibility(View.VISIBLE);
        // With no transformation, the button's label shows exactly as written.
        registerBtn.setTransformationMethod(null);

        emailField.setText("");
        passwordField.setText("");
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
                // An empty email, or one that fails the platform's EMAIL_ADDRESS pattern, stops
                // here. If both the email and the password are bad, only the email message shows.
                if (email.isEmpty() || !matcher.matches()) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, ResourceUtils.getString(applicationContext, "dd_account_error_invalid_email"));
                    return;
                } else if (password.length() < MIN_PASSWORD_LEN) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, ResourceUtils.getString(applicationContext, "dd_account_error_min_password_len"));
                    return;
                } else {
                    showLoadingDialog();
                    CGAccountCN.getInstance().emailValidation(email, new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            // Example: the type defaults to 1 when nothing is stored, so the
                            // verification-code path is taken. Values other than 0, 1 or 2 match
                            // no case, so only the dialog is dismissed.
                            int verify_type = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "email_register_verify_type", 1);
                            switch (verify_type) {
                                case 0:
                                    // Type 0 registers straight away with a null callback, without
                                    // opening another window.
                                    CGAccountCN.getInstance().register(email, password, null);
                                    break;
                                case 1:
                                case 2:
                                    // Types 1 and 2 set the modify type before opening the next
                                    // window, which likely reads it, together with the email and
                                    // password saved just below.
                                    WindowManagerCN.getInstance().setModifySecreteType(WindowManagerCN.ModifySecreteType.EMAIL_REGISTER);
                                    WindowManagerCN.getInstance().saveRegisterInfo(email, password);
                                    WindowManagerCN.getInstance().showWindow(WindowId.PhoneVerifyCode);

                                    break;
                            }

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                        }
                    });
                }
            }
        });
    }


    @Override
    public String getWindowType() {
        return "RegisterWindow";
    }
}
