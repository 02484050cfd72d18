/*
 * Runs the email password-reset step. A click checks the email against the platform's
 * EMAIL_ADDRESS pattern, shows a loading dialog and starts the reset on the account without a
 * callback. The outcome is handled by the static onResetPasswordPending and onResetPasswordError.
 * Both dismiss the loading dialog. On success a dialog appears whose button closes every window
 * except the main login. On error a toast shows the error's extra text.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Toast;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.regex.Matcher;

public class ResetPasswordWindow extends BaseWindow {
	private static View inflateView() {
		// Inflated for each window from the activity current at that time.
		Activity currentActivity = ContextConstantUtils.getCurrentActivity();
		LayoutInflater inflater = (LayoutInflater) currentActivity.getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(ResourceUtils.getLayoutId(currentActivity, "dd_account_reset_password"), null);
	}

	@ViewBindId(id = "dd_account_reset_email_field")
	private EditText emailField;

	@ViewBindId(id = "dd_account_reset_button")
	private Button resetBtn;

	@ViewBindId(id = "com_funplus_sdk_account_back_button")
	private ImageButton mBackBt;
	@ViewBindId(id = "com_funplus_sdk_account_close_button")
	private ImageButton mCloseBt;
	@ViewBindId(id = "com_funplus_sdk_account_title_tv")
	private TextView mTitle;

	@Override
	public void windowFinish() {

	}



	public ResetPasswordWindow() {
		super(inflateView(), WindowId.ResetPassword);

		ViewBindUtils.BindAnalyz(this, view);
		if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && Build.VERSION.SDK_INT == 29) {
			Log.e("ResetPasswordWindow", "emailField.setCursorVisible(false);");

			emailField.setCursorVisible(false);
		}else {
			Log.e("ResetPasswordWindow", "emailField.setCursorVisible(true);");
		}

		// Captured once for the invalid-email toast in the click handler.
		Context applicationContext = ContextConstantUtils.getCurrentActivity().getApplicationContext();
		initTitleBar();
		resetBtn.setTransformationMethod(null);

		emailField.setText("");

		// Focus starts in the email field, the only input on this window.
		emailField.requestFocus();

		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
				if (email.isEmpty() || !matcher.matches()) {
					Toast.makeText(applicationContext, ResourceUtils.getString(applicationContext, "dd_account_error_invalid_email"), Toast.LENGTH_SHORT).show();
					return;
				} else {
					showLoadingDialog();
					// No callback is passed, so the dialog opened above is only dismissed by the
					// static handlers below.
					CGAccountCN.getInstance().resetPassword(email);
				}
			}
		});
	}
	private void initTitleBar(){
		mBackBt.setVisibility(View.VISIBLE);
		mTitle.setText("重置密码");
		mTitle.setVisibility(View.VISIBLE);
	}
	/**
	 * This method is static and does not use a window instance. It inflates the success dialog
	 * from whichever activity is current when it is called.
	 */
	public static void onResetPasswordPending(String email) {
		Activity currentActivity = ContextConstantUtils.getCurrentActivity();
		dismissLoadingDialog();
		LayoutInflater inflater = LayoutInflater.from(ContextConstantUtils.getCurrentActivity());
		View view = inflater.inflate(ResourceUtils.getLayoutId(currentActivity,"dd_reset_password_success_dialog"), null);

		Button enterBt = (Button) view.findViewById(ResourceUtils.getId(currentActivity,"enter"));

		final AlertDialog dialog = new AlertDialog.Builder(ContextConstantUtils.getCurrentActivity()).setView(view).create();
		// A touch outside does not close the dialog, so the user closes it with its button, which
		// also resets the window stack.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		enterBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears every window except the main login, then dismisses the dialog.
				WindowManagerCN.getInstance().clearExceptedWindow(WindowId.MainLogin);
				dialog.dismiss();
			}
		});
	}

	public static void onResetPasswordError(CGError error) {
		dismissLoadingDialog();
		// Uses a long toast showing the error's extra text, shown against the current activity.
		Toast.makeText(ContextConstantUtils.getCurrentActivity(), error.getExtra(), Toast.LENGTH_LONG).show();
	}

	@Override
	public String getWindowType() {
		return "ResetPasswordWindow";
	}
}
