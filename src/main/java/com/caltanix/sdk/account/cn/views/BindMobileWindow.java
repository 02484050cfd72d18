/*
 * A full-screen window that binds a mobile number to the account: the user enters a phone number,
 * requests an SMS code, types the 4-character code and submits. The same three phone checks guard
 * both buttons: not empty, 11 characters, and a match against the account's mobile pattern. A
 * successful send sets hasSent and starts a countdown on a Handler that keeps the code button
 * disabled. Text watchers and the end of the countdown call checkButtonState, which sets the
 * buttons' look from the current input. Submitting passes a credentials map to CGAccountCN.bind;
 * the loading dialog shown then is dismissed by hide().
 */
package com.caltanix.sdk.account.cn.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DDErrorCode;
import com.caltanix.sdk.account.cn.Utils.SoftKeyBoardListener;
import com.caltanix.sdk.account.cn.view.ClearEditText;
import com.caltanix.sdk.account.cn.view.PhoneEditText;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class BindMobileWindow extends BaseWindow {

    /**
     * The message code for each countdown tick.
     */
    private static final int VERIFY_CODE = 0;
    /**
     * Countdown length in one-second ticks; mCountdown equal to TIMEOUT means no countdown is
     * running.
     */
    private static final int TIMEOUT = 60;

    /**
     * Counts down from 60 to 0 during a countdown, then is set back to TIMEOUT.
     */
    private int mCountdown = TIMEOUT;

    /**
     * These fields are filled during the BaseWindow constructor and have no initializers, so the
     * values stay after super() returns.
     */
    @ViewBindId(id = "dd_enter_phone_et")
    private PhoneEditText phoneField;

    @ViewBindId(id = "code_et")
    private ClearEditText verifyCode;

    @ViewBindId(id = "dd_get_verify")
    private Button verCodeBtn;

    @ViewBindId(id = "content_ll")
    private LinearLayout content_ll;

    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;

    @ViewBindId(id = "dd_account_sms_large_login_button")
    private TextView bindBtn;

    private boolean hasSent;

    public BindMobileWindow() {
        // Goes through the two-argument super constructor, so the back and close buttons are wired
        // before this body runs.
        super(((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_account_bind_mobile"),
                null), WindowId.BindPhone);
        // Replaces the WRAP_CONTENT size set by the superclass with a full-screen window.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        mCloseBt.setVisibility(View.VISIBLE);

        verCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty gives message 2200, and a wrong length or a pattern
                // mismatch gives message -100. A 10-digit number stops at the length check.
                String phone = phoneField.getPhone();
                // 验证手机号码
                if (phone.isEmpty()) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(2200));
                    return;
                }
                if (phone.length() != 11) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phone)) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                // Both callbacks dismiss the loading dialog, so it does not stay up after a failed
                // send.
                showLoadingDialog();
                // The second argument is the length of the code to send.
                CGMobileLoginCN.sendSignCode(phone, "4",
                        CGSessionCN.getInstance().getFpid(), new CGMobileLoginCN.DDPhoneSmsCallback(){
                            @Override
                            public void onSuccess() {
                                dismissLoadingDialog();
                                // Disabled before the first tick so the button cannot be pressed
                                // again while the countdown starts.
                                verCodeBtn.setEnabled(false);
                                hasSent = true;
                                // The first tick comes at once after a successful send. The
                                // button stays disabled until the countdown resets.
                                mhandler.sendEmptyMessage(VERIFY_CODE);
                                WindowManagerCN.getInstance().toastMessage(String.format("验证码已发送"));
                            }

                            @Override
                            public void onFail(String error) {
                                dismissLoadingDialog();
                                WindowManagerCN.getInstance().toastMessage(error);
                            }
                        });
            }
        });

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneField.getPhone();
                String code = verifyCode.getText().toString();
                if (phone.isEmpty()) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(2200));
                    return;
                } else {
                    if (phone.length() != 11) {
                        WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                        return;
                    }
                    if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phone)) {
                        WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                        return;
                    }
                }

                // A code must first have been sent successfully in this window instance.
                if(!hasSent){
                    WindowManagerCN.getInstance().toastMessage("请先获取验证码");
                    return;
                }

                if (TextUtils.isEmpty(code)) {
                    WindowManagerCN.getInstance().toastMessage("请输入短信验证码");
                    return;
                } else {
                    // The length must match the 4 asked for in sendSignCode.
                    if (code.length() != 4) {
                        WindowManagerCN.getInstance().toastMessage("验证码不正确");
                        return;
                    }
                }

                // This class does not dismiss this dialog on a bind result; hide() dismisses it
                // when the window is hidden.
                showLoadingDialog();
                final Map<String, String> credentials = new HashMap<String, String>();
                credentials.put("phone", phone);
                credentials.put("code", code);
                credentials.put("isLogin", "0");
                CGAccountCN.getInstance().bind(CGAccountType.Mobile,credentials);
            }
        });

        // Both watchers call checkButtonState after every edit, so the button looks follow the
        // input as it is typed.
        verifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonState();
            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonState();
            }
        });

        // When the keyboard closes, focus is cleared from whichever field has it, checking the
        // phone field first.
        SoftKeyBoardListener.setListener(ContextConstantUtils.getCurrentActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow() {
            }

            @Override
            public void keyBoardHide() {
                if (phoneField.hasFocus()) {
                    phoneField.clearFocus();
                } else if (verifyCode.hasFocus()) {
                    verifyCode.clearFocus();
                }
            }
        });
    }

    /**
     * Created by a field initializer, which runs after super() returns and before the constructor
     * body, so it exists before any click can use it; with no Looper given, it uses the looper of
     * the thread that builds the window.
     */
    private Handler mhandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The first tick goes from 60 to 59 and schedules the next one a second later. The
            // tick that reaches 0 still schedules one more, and that one resets to TIMEOUT and
            // re-enables the button, about 60 seconds after the send.
            if (mCountdown > 0) {
                mCountdown--;
                verCodeBtn.setText(String.format(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_count_down"),
                        mCountdown));
                verCodeBtn.setEnabled(false);
                verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(),"dd_account_common_input_hint_textcolor")));
                mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000);
            } else {
                mCountdown = TIMEOUT;
                checkButtonState();
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * The bind button's look is only visual, because the click handler validates again. The code
     * button is changed only when no countdown is running, so its countdown label is never
     * overwritten mid-count.
     */
    private void checkButtonState() {

        String phone = phoneField.getPhone();
        String code = verifyCode.getText().toString();

        if (!TextUtils.isEmpty(phone) && phone.length() == 11
                && DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phone)
                && !TextUtils.isEmpty(code)
                && code.length() == 4) {
            bindBtn.setBackground(ContextConstantUtils.getCurrentActivity().getResources().getDrawable(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(),"dd__account_confirm_normal_button")));
        } else {
            bindBtn.setBackground(ContextConstantUtils.getCurrentActivity().getResources().getDrawable(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(),"dd__account_confirm_grey_button")));
        }

        // 验证按钮的状态
        if (!TextUtils.isEmpty(phone) && phone.length() == 11
                && DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone)
                && mCountdown == TIMEOUT) {
            // After a successful send the label switches to the repeat-request text.
            if (hasSent) {
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_obtain_ver_code"));
            }
            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(),"dd_account_common_text_green")));
        } else if (mCountdown == TIMEOUT) {
            if (hasSent) {
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_obtain_ver_code"));
            }
            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(),"dd_account_common_input_hint_textcolor")));
        }

    }

    protected void hide(){
        super.hide();
    }

    @Override
    public void reload() {
        super.reload();
        // Runs on every show and sets the current activity to pan for the keyboard instead of
        // resizing.
        ContextConstantUtils.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public String getWindowType() {
        // A constant, since the BaseWindow constructor reads it before this class's fields are
        // initialized.
        return "BindMobileWindow";
    }

    /**
     * Nothing extra is done when this window finishes.
     */
    @Override
    protected void windowFinish() {}
}
