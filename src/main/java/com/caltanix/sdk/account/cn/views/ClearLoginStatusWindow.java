/*
 * Shows a window where the user clears login status by confirming with an SMS code sent to the
 * session's mobile number. Requesting a code starts a one-second Handler countdown that keeps the
 * request button disabled. The code field's text watcher and the end of the countdown both call
 * checkButtonState to restyle the buttons. Confirming a 4-character code calls
 * CGAccountCN.destroySession. On success the window closes and a dialog appears whose button
 * reports a null error to the inherited callBack, while the close button reports CGUserCancelled.
 * The host activity is dimmed while the window shows and restored on dismiss.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.Utils.SoftKeyBoardListener;
import com.caltanix.sdk.account.cn.view.ClearEditText;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONObject;

public class ClearLoginStatusWindow extends BaseWindow {
    @ViewBindId(id = "content_ll")
    private LinearLayout content_ll;
    @ViewBindId(id = "title_bind_mobile")
    private TextView title_bind_mobile;
    @ViewBindId(id = "content_tip")
    private TextView content_tip;
    @ViewBindId(id = "dd_get_verify")
    private Button verCodeBtn;
    @ViewBindId(id = "code_et")
    private ClearEditText verifyCode;
    @ViewBindId(id = "dd_account_sms_large_login_button")
    private Button confirmBtn;
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;

    private String title;

    /**
     * The "what" value of the countdown tick message. It is the only message kind this Handler
     * receives.
     */
    private static final int VERIFY_CODE = 0;
    /**
     * Countdown start, in one-second ticks. mCountdown equals this value only while no countdown
     * is running, and checkButtonState relies on that.
     */
    private static final int TIMEOUT = 60;
    /**
     * Sent to the server as the requested code length. The literal 4 in the confirm and
     * button-state checks matches it.
     */
    private static final String VERIFY_CODE_LENGTH = "4";

    /**
     * Becomes true once a code has been sent. It gates the confirm button and switches the request
     * button to its repeat label.
     */
    private boolean hasSent;
    private int mCountdown = TIMEOUT;
    /**
     * Each tick decrements the count and posts the next tick one second later. From 60 the label
     * shows 59 down to 0 over 60 ticks. The following tick finds 0, resets the count to 60 and
     * lets checkButtonState re-enable the button, about 61 seconds after the send.
     */
    private Handler mhandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            final Context context = ContextConstantUtils.getActiveContext();
            if (mCountdown > 0) {
                mCountdown--;
                verCodeBtn.setText(String.format(ResourceUtils.getString(context, "dd_count_down"), mCountdown));
                verCodeBtn.setEnabled(false);
                verCodeBtn.setTextColor(context.getResources().getColor(ResourceUtils.getColorId(context, "dd_account_common_input_hint_textcolor")));
                mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000);
            } else {
                mCountdown = TIMEOUT;
                checkButtonState();
            }
            return false;
        }
    });

    public ClearLoginStatusWindow() {
        super(((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity().getBaseContext(), "dd_account_clear_login_status"), null),
                WindowId.ClearLoginStatus);
        final Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        WindowManager.LayoutParams lp = currentActivity.getWindow().getAttributes();
        // Dims the host activity to 40% opacity. The dismiss listener below restores it.
        lp.alpha = 0.4f;
        currentActivity.getWindow().setAttributes(lp);
        if (!TextUtils.isEmpty(title)) {
            title_bind_mobile.setText(title);
        }

        // highlight the mobile number inside the tip text
        String mobileContent = ResourceUtils.getString(currentActivity, "content_clear_login_status");
        String mobileNumber = CGAccountCN.getInstance().getSession().getMobile();
        String mobileContentFormat = String.format(mobileContent, mobileNumber);
        SpannableString mobileFormatSpa = new SpannableString(mobileContentFormat);
        // The span starts at the first occurrence of the number and always covers 11 characters.
        // For example, a number at index 5 is coloured from 5 to 16.
        mobileFormatSpa.setSpan(new ForegroundColorSpan(currentActivity.getResources().getColor(ResourceUtils.getColorId(currentActivity, "dd_account_common_text_green"))),
                mobileContentFormat.indexOf(mobileNumber),
                mobileContentFormat.indexOf(mobileNumber)+11,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        content_tip.setText(mobileFormatSpa);

        mCloseBt.setVisibility(View.VISIBLE);
        mCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reports CGUserCancelled to the inherited callBack if one
                // was set.
                dismiss();
                if (callBack != null) {
                    callBack.callback(CGError.CGUserCancelled);
                }
            }
        });


        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity and sets the soft-input mode to resize, whichever path
                // dismissed the window.
                WindowManager.LayoutParams lpN = currentActivity.getWindow().getAttributes();
                lpN.alpha = 1.0f;
                currentActivity.getWindow().setAttributes(lpN);
                currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        verCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseWindow.showLoadingDialog();
                // Requests a code of VERIFY_CODE_LENGTH characters for the current session's fpid.
                // The loading dialog is dismissed on both outcomes.
                CGMobileLoginCN.sendVerifyCode(VERIFY_CODE_LENGTH, CGSessionCN.getInstance().getFpid(),new CGMobileLoginCN.DDPhoneSmsCallback() {
                    @Override
                    public void onSuccess() {
                        BaseWindow.dismissLoadingDialog();
                        // Disabling the button and posting the first tick start the countdown.
                        // hasSent is set here so the button comes back with the repeat label when
                        // the countdown ends.
                        verCodeBtn.setEnabled(false);
                        hasSent = true;
                        mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000);
                        WindowManagerCN.getInstance().toastMessage("验证码已发送");
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        BaseWindow.dismissLoadingDialog();
                        WindowManagerCN.getInstance().toastMessage(errorMsg);
                    }
                });
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String verifyCodeText = verifyCode.getText().toString();
                // The checks stop at the first failure: no code sent yet, then an empty field,
                // then any length other than 4.
                if (!hasSent) {
                    WindowManagerCN.getInstance().toastMessage("请先获取验证码");
                    return;
                }

                if (TextUtils.isEmpty(verifyCodeText)) {
                    WindowManagerCN.getInstance().toastMessage("请输入短信验证码");
                    return;
                }
                if (verifyCodeText.length() != 4) {
                    WindowManagerCN.getInstance().toastMessage("验证码不正确");
                    return;
                }
                BaseWindow.showLoadingDialog();
                // The entered code is what authorizes the server to destroy the session.
                CGAccountCN.getInstance().destroySession(verifyCodeText, new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        BaseWindow.dismissLoadingDialog();
                        View v = LayoutInflater.from(currentActivity).inflate(ResourceUtils.getLayoutId(currentActivity, "dd_clear_login_status_success"), null);
                        TextView greenBtn = (TextView) v.findViewById(ResourceUtils.getId(currentActivity, "green_button"));

                        final Dialog clearSuccessDialog = DialogUtil.buildNoNavigationDialog(currentActivity, v);

                        greenBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearSuccessDialog.dismiss();
                                if (callBack != null) {
                                    callBack.callback(null);
                                }
                            }
                        });

                        // The window is dismissed before the success dialog shows, so its dismiss
                        // listener has already restored opacity. The success callback waits for
                        // the dialog's button.
                        dismiss();
                        clearSuccessDialog.show();

                    }

                    @Override
                    public void onError(CGError error) {
                        BaseWindow.dismissLoadingDialog();

                        // A connection failure gets a fixed retry message in place of its extra
                        // text. Every other error shows its own extra.
                        if(error.getErrCode() == CGError.FailedToConnectToAccountServer.getErrCode()){
                            error.setExtra("网络异常请重试");
                        }
                        WindowManagerCN.getInstance().toastMessage(error.getExtra());
                    }
                });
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
            public void afterTextChanged(Editable s) {
                // Keeps the confirm button's look in step with the field. During a countdown the
                // request button is left untouched.
                checkButtonState();
            }
        });

        // When the soft keyboard hides, focus is taken off the code field.
        SoftKeyBoardListener.setListener(currentActivity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow() {
            }

            @Override
            public void keyBoardHide() {
                if(verifyCode.hasFocus()){
                    verifyCode.clearFocus();
                }
            }
        });
    }

    /**
     * Picks the enabled or disabled background by whether the code has exactly 4 characters, so
     * "123" gets the disabled one. The request button is reset only when mCountdown equals
     * TIMEOUT, and its label depends on whether a code was already sent.
     */
    private void checkButtonState() {
        final Context context = ContextConstantUtils.getActiveContext();
        final String verifyCodeText = verifyCode.getText().toString();
        if (!TextUtils.isEmpty(verifyCodeText) && verifyCodeText.length() == 4) {
            confirmBtn.setBackgroundResource(ResourceUtils.getDrawableId(context, "dd_account_clear_login_status_button"));
        } else {
            confirmBtn.setBackgroundResource(ResourceUtils.getDrawableId(context, "dd_account_clear_login_status_disable_button"));
        }

        if (mCountdown == TIMEOUT) {
            if (hasSent) {
                verCodeBtn.setText(ResourceUtils.getString(context, "dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(context, "dd_obtain_ver_code"));
            }

            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(context.getResources().getColor(ResourceUtils.getColorId(context, "dd_account_common_text_green")));
        }
    }


    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public String getWindowType() {
        return "ClearLoginStatusWindow";
    }

    /**
     * There is nothing to release when this window finishes.
     */
    @Override
    protected void windowFinish() {

    }
}
