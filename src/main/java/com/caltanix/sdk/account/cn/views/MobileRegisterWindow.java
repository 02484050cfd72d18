/*
 * Runs the phone-number step shared by phone registration, password reset and mobile linking. The
 * constructor reads the window manager's ModifySecreteType once, and both click handlers map it to
 * the SMS purpose. The send button asks for a code and, on success, starts a countdown on mhandler
 * that keeps the button disabled for about a minute. The register button checks the code on the
 * server and stores the phone, code and token with the window manager. It then opens the
 * set-password window, or links the mobile and closes every window except the user centre. hide()
 * cancels the countdown and restores the button.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.account.cn.Utils.DDErrorCode;
import com.caltanix.sdk.account.cn.viewSelf.VerifyCodeEditerView;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.ResourceUtils;

public class MobileRegisterWindow extends BaseWindow {
	private static final int MIN_PASSWORD_LEN = 6;

	private static View inflateView() {
		// The layout is inflated for each window, from whichever activity is current then.
		Activity currentActivity = ContextConstantUtils.getCurrentActivity();
		LayoutInflater inflater = (LayoutInflater) currentActivity.getBaseContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(ResourceUtils.getLayoutId(currentActivity, "dd_phone_verify_code"), null);
	}


	private static int TIMEOUT = 60;
	private static int VERIFY_CODE =0;

	/**
	 * Seconds left before the send button comes back. It is per instance and set back to TIMEOUT
	 * whenever the countdown ends or the window is hidden.
	 */
	private int mCountdown = TIMEOUT;


	@ViewBindId(id = "dd_enter_phone_et")
	private EditText phoneField;
	@ViewBindId(id = "dd_ly")
	private VerifyCodeEditerView verifyCodeEditerView;
	@ViewBindId(id = "dd_get_verify")
	private Button verCodeBtn;
	@ViewBindId(id = "dd_account_register_button")
	private Button registerBtn;

	@ViewBindId(id = "com_funplus_sdk_account_back_button")
	private ImageButton mBackBt;
	@ViewBindId(id = "com_funplus_sdk_account_close_button")
	private ImageButton mCloseBt;
	@ViewBindId(id = "com_funplus_sdk_account_title_tv")
	private TextView mTitle;

	private CGMobileLoginCN.SmsType  smsType = CGMobileLoginCN.SmsType.REGISTER;




	@Override
	public void windowFinish() {
		// Clears the code boxes so the next time the window is shown it starts empty.
		if(verifyCodeEditerView!=null){
			verifyCodeEditerView.clearUi();
		}
	}

	@Override
	protected void hide() {
		super.hide();
		// Drops a pending tick so the countdown stops while the window is hidden, and restores the
		// button for the next time it is shown.
		if(mhandler.hasMessages(VERIFY_CODE)){
			mhandler.removeMessages(VERIFY_CODE);
		}
		mCountdown = TIMEOUT;
		verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "dd_obtain_ver_code"));
		verCodeBtn.setEnabled(true);

	}

	@Override
	protected boolean canBeClosedByUser() {
		return true;
	}


	public MobileRegisterWindow() {
		super(inflateView(), WindowId.MobileRegister);

		// Captured once and used by the handlers below to show toasts after the activity that
		// built the window may have changed.
		Context applicationContext = ContextConstantUtils.getCurrentActivity().getApplicationContext();

		ViewBindUtils.BindAnalyz(this,view);
		// Final and read only here, so a type set on the window manager after construction does
		// not change what this window sends or does.
		final WindowManagerCN.ModifySecreteType type = WindowManagerCN.getInstance().getModifySecreteType();

		mBackBt.setVisibility(View.VISIBLE);
		// With no transformation, the button's label shows exactly as written.
		registerBtn.setTransformationMethod(null);
		phoneField.setText("");

		verCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = phoneField.getText().toString();
				// This check passes a null pattern, while the register button checks against the
				// account's mobile pattern. A number can therefore get a code here and still be
				// rejected at register.
				if(!TextUtils.isEmpty(phoneNumber) && DeviceUtils.isChinaPhoneLegal(null,phoneNumber)){
					showLoadingDialog();
					// QUICK_BINDING has no case, so smsType keeps its field value, REGISTER.
					switch (type){
						case PHONE_REGISTER:
							smsType = CGMobileLoginCN.SmsType.REGISTER;
							break;
						case PHONE_MODIFY:
							smsType = CGMobileLoginCN.SmsType.RESET_PASSWORD;
							break;
						case LINKING:
							smsType = CGMobileLoginCN.SmsType.LINK_MOBILE;
							break;
					}

					CGMobileLoginCN.sendSignCode(phoneNumber, smsType, new CGMobileLoginCN.DDPhoneSmsCallback() {
						@Override
						public void onSuccess() {
							dismissLoadingDialog();
							verCodeBtn.setEnabled(false);

							verifyCodeEditerView.setFocus();

							// The first tick fires one second later, and each tick schedules the
							// next itself.
							mhandler.sendEmptyMessageDelayed(VERIFY_CODE,1000);
							Toast.makeText(applicationContext, "发送成功",Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFail(String errorMsg) {
							dismissLoadingDialog();
							WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, errorMsg);
						}
					});
				}else{
					// Code 2200 is shown for an empty number, and -100 for one that fails the
					// format check.
					WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(TextUtils.isEmpty(phoneNumber) ? 2200 : -100));
				}
			}
		});

		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String  verifyCode = verifyCodeEditerView.getVerifyCode();
				final String  phoneNumber = phoneField.getText().toString();

				// Checks run in order, and the first failure shows its own message: empty phone
				// first, then empty code, then the mobile pattern.
				if(TextUtils.isEmpty(phoneNumber)){
					WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(2200));
					return;
				}
				if(TextUtils.isEmpty(verifyCode)){
					WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(-101));
					return;
				}
				if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phoneNumber)) {
					WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(-100));
					return;
				}
				// The phone and code are saved before the server check. On success they are saved
				// again together with the token.
				WindowManagerCN.getInstance().saveRegisterInfo(phoneNumber,verifyCode);

				dismissLoadingDialog();
				showLoadingDialog();


				switch (type){
					case PHONE_REGISTER:
						smsType = CGMobileLoginCN.SmsType.REGISTER;
						break;
					case PHONE_MODIFY:
						smsType = CGMobileLoginCN.SmsType.RESET_PASSWORD;
						break;
					case LINKING:
						smsType = CGMobileLoginCN.SmsType.LINK_MOBILE;
						break;
				}
				CGMobileLoginCN.mobileCheckVerifyCodeApi(phoneNumber,verifyCode, smsType,
						CGAccountCN.getInstance().getSession().getFpid(), new CGMobileLoginCN.DDPhoneCheckCodeCallback() {
					@Override
					public void onSuccess(String token) {
						dismissLoadingDialog();

						WindowManagerCN.getInstance().saveRegisterInfo(phoneNumber,verifyCode,token);
						// PHONE_MODIFY, QUICK_BINDING and PHONE_REGISTER all go on to the
						// set-password window. Only LINKING links the mobile with the token here.
						if(type.equals(WindowManagerCN.ModifySecreteType.PHONE_MODIFY)){
							WindowManagerCN.getInstance().showWindow(WindowId.MobileSetPassword);
						}else if(type.equals(WindowManagerCN.ModifySecreteType.QUICK_BINDING) || type.equals(WindowManagerCN.ModifySecreteType.PHONE_REGISTER)){
							WindowManagerCN.getInstance().showWindow(WindowId.MobileSetPassword);
						}else if(type.equals(WindowManagerCN.ModifySecreteType.LINKING)){
							showLoadingDialog();

							CGAccountCN.getInstance().linkMobile(token, new Runnable() {
								@Override
								public void run() {
									dismissLoadingDialog();
									// After a successful link, every window except the user centre
									// is closed. On failure, only the loading dialog is dismissed.
									WindowManagerCN.getInstance().clearExceptedWindow(WindowId.UserCenter);
								}
							}, new Runnable() {
								@Override
								public void run() {
									dismissLoadingDialog();
								}
							});

						}

					}

					@Override
					public void onFail(String errorMsg) {
						dismissLoadingDialog();
						WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, errorMsg);

					}
				});

				// The code boxes are cleared as soon as the request is sent, not when it answers.
				// The request still uses the values already copied into the final locals.
				if(verifyCodeEditerView!=null){
					verifyCodeEditerView.clearUi();
				}
			}
		});
	}
	// Ticks the resend countdown once per second until it reaches zero
	private Handler mhandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Example trace: after a successful send, mCountdown goes 60→59 on the first tick and
			// down to 0 about 60 s later. The next tick resets it to 60 and re-enables the button,
			// so the button is disabled for about 61 s.
			if(mCountdown>0){
				mCountdown --;
				verCodeBtn.setText(String.format(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "dd_count_down"), mCountdown));
				verCodeBtn.setEnabled(false);
				mhandler.sendEmptyMessageDelayed(VERIFY_CODE,1000);
			}else{
				mCountdown =TIMEOUT;
				verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "dd_obtain_ver_code"));
				verCodeBtn.setEnabled(true);
			}

			return false;
		}
	});


	@Override
	public String getWindowType() {
		return "MobileRegisterWindow";
	}


}
