/*
 * Builds the verification-code screen of email registration and drives it through two button
 * handlers. The constructor inflates the layout and binds the annotated views. It then reads a
 * stored verify type: 2 hides the phone field and sends the code to entry 0 of WindowManagerCN's
 * register info, while any other value asks for a phone number. A successful send starts a
 * once-per-second Handler countdown that keeps the send button disabled, and hide cancels it. The
 * register button checks the code with the server and, on a non-empty ticket, registers with
 * register-info entries 0 and 1.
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
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;

/**
 * Screen that sends a verification code to a phone or to the email kept by WindowManagerCN, then
 * checks it before finishing email registration.
 */
public class VerifyCodeWindow extends BaseWindow {




    /**
     * Typed phone number; hidden and ignored when verifyType is 2.
     */
    @ViewBindId(id= "dd_enter_phone_et")
    private EditText phoneField;

    /**
     * Sends the code; it is disabled while the countdown runs and relabelled each second by
     * mhandler.
     */
    @ViewBindId(id= "dd_get_verify")
    private Button verCodeBtn;


    @ViewBindId(id= "dd_account_register_button")
    private Button registerBtn;

    /**
     * Code input; getVerifyCode gives the entered code, and clearUi empties it after each check
     * request and in windowFinish.
     */
    @ViewBindId(id= "dd_ly")
    private VerifyCodeEditerView verifyCodeEditerView;


    @ViewBindId(id= "com_funplus_sdk_account_close_button")
    private ImageButton mCloseBt;

    @ViewBindId(id= "com_funplus_sdk_account_back_button")
    private ImageButton mBackBt;

    /**
     * Shown only in email mode, where it replaces the phone field as the prompt.
     */
    @ViewBindId(id= "com_funplus_sdk_account_title_tv")
    private TextView mTitle;

    /**
     * Inflated for each window from the current activity, so one must exist by then.
     */
    private static View inflateView() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        int layoutid = ResourceUtils.getLayoutId(activity,"dd_phone_verify_code");
        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing a null parent inflates the layout detached; the result becomes the view handed
        // to BaseWindow.
        return inflater.inflate(layoutid, null);
    }

    /**
     * Seconds left before a new code can be requested; reset to TIMEOUT when the countdown ends or
     * the window hides.
     */
    private int mCountdown = TIMEOUT;
    /**
     * Message what for countdown ticks; it is never assigned, so it keeps Java's default of 0, and
     * hide removes messages by this value.
     */
    private static int VERIFY_CODE;
    /**
     * Countdown length in seconds, and the value mCountdown is reset to.
     */
    private static int TIMEOUT = 60;


    /*
    描述：该页面发送验证码并校验，用于邮箱注册流程，验证码可发送到手机或邮箱。
     */
    public VerifyCodeWindow() {
        // Must come first in the constructor; the fields marked with ViewBindId are null until
        // BindAnalyz fills them from the view.
        super(inflateView(),  WindowId.PhoneVerifyCode);
        // The application context is kept in a final local so the anonymous listeners can use it
        // for their toasts.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        final Context applicationContext = activity.getApplicationContext();
        ViewBindUtils.BindAnalyz(this,view);

        // Read once at construction; the register handler only acts when this is EMAIL_REGISTER,
        // so in any other mode a click does nothing.
        final WindowManagerCN.ModifySecreteType modifySecreteType = WindowManagerCN.getInstance().getModifySecreteType();

        mBackBt.setVisibility(View.VISIBLE);

        //防止注册按钮有全大写，此处去除
        registerBtn.setTransformationMethod(null);



        // Runs after the field initializers have set verifyType to 1, so this stored value
        // replaces it; when nothing is stored it falls back to 1, the phone mode.
        verifyType = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "email_register_verify_type", 1);

        // Only 2 selects email mode; every other value, including the default 1, shows the phone
        // field.
        if (verifyType == 2) {
            phoneField.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText("请输入验证码");
            } else {
            phoneField.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
            phoneField.setText("");
        }

        //发送验证码
        verCodeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String phone = phoneField.getText().toString();
                BaseWindow.showLoadingDialog();
                // In email mode, entry 0 replaces the typed text as the send target.
                String[] registerInfo = WindowManagerCN.getInstance().getRegisterInfo();
                if (verifyType == 2 ) {
                    phone = registerInfo[ 0 ];
                }

                // Email mode overrides smsType, and phone mode sends with smsType, which is
                // REGISTER_EMAIL.
                CGMobileLoginCN.SmsType type = verifyType == 2 ? CGMobileLoginCN.SmsType.SEND_CODE_TO_EMAIL : smsType;
                // The final copy lets the success callback name the target in its toast.
                final String finalPhone = phone;
                CGMobileLoginCN.sendSignCode(phone, type, new CGMobileLoginCN.DDPhoneSmsCallback() {
                    @Override
                    public void onSuccess() {
                        BaseWindow.dismissLoadingDialog();
                        // Disables the button, then starts the countdown. The first tick, after
                        // one second, shows 59, and the button is enabled again only on the tick
                        // after 0, about 61 seconds after the send.
                        verCodeBtn.setEnabled(false);
                        verifyCodeEditerView.setFocus();
                        mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000);
                        if (verifyType == 2) {
                            Toast.makeText(applicationContext,String.format("验证码以发送到您的邮箱{%s}，请查收",finalPhone),Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(applicationContext,String.format("短信验证码以发送到您的手机{%s}，请查收。",finalPhone),Toast.LENGTH_SHORT).show();

                        }
                    }

                    @Override
                    public void onFail(final String msg) {
                        BaseWindow.dismissLoadingDialog();
                        // On failure the button stays enabled and no countdown starts, so the user
                        // can retry at once.
                        WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext,msg);
                    }
                });
            }
        });

        //点击注册按钮事件
        registerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String phoneNumber = "";
                String verifyCode = "";
                //获取验证码
                verifyCode = verifyCodeEditerView.getVerifyCode();

                //注册流程校验
                if (modifySecreteType == WindowManagerCN.ModifySecreteType.EMAIL_REGISTER) {
                    // Phone mode needs a non-empty number that matches CGAccountCN's mobile
                    // pattern; email mode only needs register-info entry 0 to be non-empty.
                    phoneNumber = phoneField.getText().toString();
                    final String[] info = WindowManagerCN.getInstance().getRegisterInfo();
                    if (verifyType == 2) {
                        phoneNumber = info[0];
                        if (TextUtils.isEmpty(phoneNumber)) {
                            WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(-104));
                            return;
                        }
                    } else {
                        //手机号为空时
                        if (TextUtils.isEmpty(phoneNumber)) {
                            WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(2200));
                            return;
                        }
                        //手机号正则验证
                        else if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phoneNumber)) {
                            WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, DDErrorCode.inquiryErrorMSG(-100));
                            return;
                        }
                    }

                    //验证码为空
                    if (TextUtils.isEmpty(verifyCode)) {
                        // Checked after the target, so an empty target is reported first.
                        WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext,DDErrorCode.inquiryErrorMSG(-101));
                        return;
                    }

                    BaseWindow.showLoadingDialog();
                    CGMobileLoginCN.SmsType type = verifyType == 2 ? CGMobileLoginCN.SmsType.SEND_CODE_TO_EMAIL : smsType;
                    CGMobileLoginCN.mobileCheckVerifyCodeApi(phoneNumber,
                            verifyCode, type,"", new CGMobileLoginCN.DDPhoneCheckCodeCallback() {
                                @Override
                                public void onSuccess(final String ticket) {
                                    // A non-empty ticket registers with register-info entries 0
                                    // and 1, not the typed phone; an empty ticket tells the user
                                    // to go back for a new code.
                                    BaseWindow.dismissLoadingDialog();
                                    if (!TextUtils.isEmpty(ticket)) {
                                        //成功完成注册
                                        CGAccountCN.getInstance().register(info[0], info[1], ticket);
                                    } else {
                                        BaseWindow.dismissLoadingDialog();
                                        WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext,"验证码无效，请返回上一操作获取新验证码");
                                    }
                                }

                                @Override
                                public void onFail(final String msg) {
                                    BaseWindow.dismissLoadingDialog();
                                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext,msg);
                                }
                    });


                    //清空验证码输入
                    if (verifyCodeEditerView != null) {
                        // Runs right after the request is sent rather than in its callback, so the
                        // input is already empty when the result arrives.
                        verifyCodeEditerView.clearUi();
                    }
                }



            }
        });
    }

    @Override
    public void windowFinish() {
        // Empties the code input when the window finishes; the countdown is reset separately, in
        // hide.
        if (verifyCodeEditerView != null) {
            verifyCodeEditerView.clearUi();
        }
    }

    /**
     * Static, so it needs no instance; it closes the loading dialog and asks WindowManagerCN to
     * clear its windows.
     */
    public static void loginend() {
        BaseWindow.dismissLoadingDialog();
        WindowManagerCN.getInstance().clearWindows();
    }

    /**
     * SMS type for phone mode; email mode replaces it with SEND_CODE_TO_EMAIL at each call.
     */
    private CGMobileLoginCN.SmsType smsType = CGMobileLoginCN.SmsType.REGISTER_EMAIL;
    /**
     * 1 is phone mode and 2 is email mode; the constructor overwrites this with the stored value.
     */
    private int verifyType = 1;

    /**
     * Built without a Looper argument, so it posts ticks to the looper of the thread that creates
     * the window, which must have one.
     */
    private Handler mhandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each tick decrements the count and reposts itself, so with TIMEOUT 60 the label runs
            // from 59 down to 0. The next tick, at 0, restores the label and enables the button.
            if (mCountdown > 0) {
                mCountdown--;
                verCodeBtn.setText(String.format(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_count_down"), mCountdown));
                verCodeBtn.setEnabled(false);
                mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000);
            } else {
                //回复计数
                mCountdown = TIMEOUT;
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_obtain_ver_code"));
                verCodeBtn.setEnabled(true);
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void hide() {
        super.hide();
        // Each tick is reposted only from inside the handler, so removing the pending one ends the
        // chain; the reset below lets the next showing start fresh.
        if (mhandler.hasMessages(VERIFY_CODE)) {
            mhandler.removeMessages(VERIFY_CODE);
        }
        mCountdown = TIMEOUT;
        verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_obtain_ver_code"));
        verCodeBtn.setEnabled(true);
    }

    @Override
    protected boolean canBeClosedByUser() {
        // The user may close this window.
        return true;
    }

    @Override
    public String getWindowType() {
        // Fixed type string for this window class.
        return "VerifyCodeWindow";
    }
}
