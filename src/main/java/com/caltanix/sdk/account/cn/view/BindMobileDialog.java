/*
 * Binds a mobile number to the current account using an SMS code. The get-code button checks the
 * phone and requests a code through CGMobileLoginCN.sendSignCode. On success it sets hasSent and
 * starts a one-second countdown that mhandler drives. The bind button repeats the phone checks,
 * requires hasSent and a four-character code, and then passes phone, code and isLogin to
 * CGAccountCN.bind. Text edits and the end of each countdown call checkButtonState, which restyles
 * both buttons. The close button and the back key report CGUserCancelled to callBack; the
 * overridden dismiss reports null.
 */
package com.caltanix.sdk.account.cn.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DDErrorCode;
import com.caltanix.sdk.account.cn.Utils.SoftKeyBoardListener;
import com.caltanix.sdk.account.cn.views.BaseWindow;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class BindMobileDialog extends BaseDialog{
    private static final String viewName="dd_account_bind_mobile";
    @ViewBindId(id = "title_bind_mobile")
    private TextView title_bind_mobile;
    @ViewBindId(id="content_ll")
    private LinearLayout content_ll;
    @ViewBindId(id="com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;
    @ViewBindId(id = "dd_get_verify")
    private TextView verCodeBtn;
    @ViewBindId(id ="code_et")
    private ClearEditText verifyCode;
    @ViewBindId(id = "dd_account_sms_large_login_button")
    private TextView bindBtn;
    @ViewBindId(id="dd_enter_phone_et")
    private PhoneEditText phoneField;
    private String title;
    public BaseWindow.CallBack callBack;
    /**
     * Counts countdown ticks; at one tick per 1000 ms this is a 60-second wait. mCountdown equal
     * to TIMEOUT means no countdown is running, and checkButtonState treats that as the idle
     * state.
     */
    private static final int TIMEOUT = 60;
    private static final int VERIFY_CODE = 0;
    private int mCountdown = TIMEOUT;
    /**
     * Set by the first successful send and never cleared. Bind refuses to run until it is set, and
     * it switches the get-code label to the repeat text.
     */
    private boolean hasSent;

    /**
     * Each message decrements and reschedules itself one second later. Starting from 60, the
     * button shows 59, 58 … 0. The message after the one that shows 0 takes the else branch, which
     * resets the counter and hands the button back to checkButtonState.
     */
    private Handler mhandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (BindMobileDialog.this.mCountdown > 0) {
                BindMobileDialog.this.mCountdown--;
                BindMobileDialog.this.verCodeBtn.setText(String.format(
                        ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "dd_count_down"),
                        BindMobileDialog.this.mCountdown
                ));
                // The button stays disabled on every tick, so the watchers cannot re-enable it:
                // checkButtonState leaves it alone while mCountdown differs from TIMEOUT.
                BindMobileDialog.this.verCodeBtn.setEnabled(false);
                BindMobileDialog.this.verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().
                        getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(),
                                "dd_account_common_input_hint_textcolor")));
                BindMobileDialog.this.mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000L);
            } else {
                // Restoring TIMEOUT first is what lets checkButtonState's idle test pass and
                // re-enable the button.
                BindMobileDialog.this.mCountdown = TIMEOUT;
                BindMobileDialog.this.checkButtonState();
            }
            return false;
        }
    });
    public BindMobileDialog(Context context) {
        super(context);
    }

    protected BindMobileDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public BindMobileDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setTitle(String title){
        this.title = title;
    }
    @Override
    public void setCallBack(BaseWindow.CallBack callBack){
        this.callBack = callBack;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if(!TextUtils.isEmpty(title))
        title_bind_mobile.setText(title);
        mCloseBt.setVisibility(View.VISIBLE);
        mCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the base dismiss so the overridden dismiss does not also send
                // callBack(null); the caller receives only CGUserCancelled.
                BindMobileDialog.super.dismiss();
                if (null != callBack) {
                    callBack.callback(CGError.CGUserCancelled);
                }
            }
        });
        verCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String phoneNumber = phoneField.getPhone();
                // Checks run in this order: empty gives error 2200, a length other than 11 gives
                // -100, and a pattern mismatch also gives -100.
                if (phoneNumber.isEmpty()){
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(2200));
                    return;
                }
                if (phoneNumber.length() != 11) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phoneNumber)) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                BaseWindow.showLoadingDialog();
                // The loading dialog opened just before this is closed in both onSuccess and
                // onFail.
                CGMobileLoginCN.sendSignCode(phoneNumber, "4", CGSessionCN.getInstance().getFpid(),
                        new CGMobileLoginCN.DDPhoneSmsCallback() {
                            @Override
                            public void onSuccess() {
                                BaseWindow.dismissLoadingDialog();
                                verCodeBtn.setEnabled(false);
                                hasSent = true;
                                // The first tick runs with no delay, so the label changes to 59 at
                                // once.
                                mhandler.sendEmptyMessage(VERIFY_CODE);
                                WindowManagerCN.getInstance().toastMessage("验证码已发送");
                            }

                            @Override
                            public void onFail(String errorMsg) {
                                BaseWindow.dismissLoadingDialog();
                                WindowManagerCN.getInstance().toastMessage(errorMsg);
                            }
                        }
                );
            }
        });
        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneField.getPhone();
                String verifyCodeNumber = verifyCode.getText().toString();
                if(phone.isEmpty()){
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(2200));
                    return;
                }
                if (phone.length() != 11) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone)) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                // Because hasSent is never reset, a code from any earlier send passes this check.
                if (!hasSent){
                    WindowManagerCN.getInstance().toastMessage("请先获取验证码");
                    return;
                }
                if (TextUtils.isEmpty(verifyCodeNumber)) {
                    WindowManagerCN.getInstance().toastMessage("请输入短信验证码");
                    return;
                }
                // Requires exactly four characters, the same rule checkButtonState uses for the
                // enabled style.
                if (verifyCodeNumber.length() != 4) {
                    WindowManagerCN.getInstance().toastMessage("验证码不正确");
                    return;
                }
                // No callback is given to bind, so this listener neither closes the loading dialog
                // nor dismisses this dialog.
                BaseWindow.showLoadingDialog();
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("code", verifyCodeNumber);
                params.put("isLogin", "0");
                CGAccountCN.getInstance().bind(CGAccountType.Mobile, params);
            }
        });
        verifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Restyles the buttons after every edit of the code field.
                checkButtonState();
            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Restyles the buttons after every edit of the phone field.
                checkButtonState();
            }
        });

        SoftKeyBoardListener.setListener(ContextConstantUtils.getCurrentActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow() {

            }

            // Drops focus from whichever field has it. For the code field,
            // ClearEditText.onFocusChange then hides its clear icon.
            @Override
            public void keyBoardHide() {
                if (phoneField.hasFocus()) {
                    phoneField.clearFocus();
                }else if (verifyCode.hasFocus()){
                    verifyCode.clearFocus();
                }
            }
        });
        ToastUtil.getInstance().setDialog(this);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onBackPressed() {
        // Uses the base dismiss for the same reason as the close button: only CGUserCancelled is
        // reported.
        super.dismiss();
        if (null != callBack) {
            callBack.callback(CGError.CGUserCancelled);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A closed dialog's countdown ends with it.
        mhandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void dismiss() {
        // Any dismiss through this override reports a null error; the cancel paths bypass it.
        super.dismiss();
        if (null != callBack) {
            callBack.callback(null);
        }
    }

    /**
     * The bind button's background shows as active only for a non-empty, 11-character phone that
     * matches the pattern together with a 4-character code. Only the background changes; clicks
     * are still validated in the listener. The get-code button is touched only while idle. It is
     * enabled in both branches, which differ only in text colour: green for a valid phone, hint
     * colour otherwise. A 10-digit phone therefore leaves the button clickable, and a click shows
     * the -100 toast.
     */
    private void checkButtonState() {
        Context activeContext = ContextConstantUtils.getActiveContext();
        String phoneNumber = phoneField.getPhone();
        String verifyCodeNumber = verifyCode.getText().toString();
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11 &&
                DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phoneNumber) &&
                !TextUtils.isEmpty(verifyCodeNumber) && verifyCodeNumber.length() == 4) {
            bindBtn.setBackgroundResource(ResourceUtils.getDrawableId(activeContext, "dd_account_clear_login_status_button"));
        } else {
            bindBtn.setBackgroundResource(ResourceUtils.getDrawableId(activeContext, "dd_account_clear_login_status_disable_button"));
        }

        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11 &&
                DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(),phoneNumber) &&
                mCountdown == TIMEOUT) {

            if (hasSent) {
                verCodeBtn.setText(ResourceUtils.getString(activeContext, "dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(activeContext, "dd_obtain_ver_code"));
            }

            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(activeContext.getResources().getColor(ResourceUtils.getColorId(activeContext, "dd_account_common_text_green")));
        } else if (mCountdown == TIMEOUT) {
            if (hasSent) {
                verCodeBtn.setText(ResourceUtils.getString(activeContext, "dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(activeContext, "dd_obtain_ver_code"));
            }

            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(activeContext.getResources().getColor(ResourceUtils.getColorId(activeContext, "dd_account_common_input_hint_textcolor")));
        }

    }


    @Override
    public String getViewName() {
        return viewName;
    }

    public interface CallBack {
        void callback(CGError error);
    }
}
