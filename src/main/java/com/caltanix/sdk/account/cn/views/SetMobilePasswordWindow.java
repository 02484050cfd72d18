/*
 * Collects a new password twice, checks it locally, then sends it through one of three server
 * calls chosen by the ModifySecreteType that WindowManagerCN holds when the window is built: a
 * password reset, a new mobile registration, or a registration tied to the current session's fpid.
 * The phone and token come from WindowManagerCN's register info, fetched again on each submit. A
 * loading dialog covers each request. On success a centred popup shows a message, and its button
 * runs a mode-specific follow-up before closing this window; on failure a toast shows the server
 * message or a network error. The static loginend closes the loading dialog and calls
 * clearWindows, but only in register mode.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Map;

public class SetMobilePasswordWindow extends BaseWindow {
    /**
     * Lower bound on both entries, checked before the match test: "12345" is rejected with the
     * min-length message, while "123456" goes on to the comparison.
     */
    private static final int MIN_PASSWORD_LEN = 6;
    @ViewBindId(id = "dd_account_new_password_field")
    private EditText newPasswordField;
    @ViewBindId(id = "dd_account_re_enter_new_password_field")
    private EditText confirmPasswordField;
    @ViewBindId(id = "dd_account_change_password_button")
    private Button changePasswordBtn;
    @ViewBindId(id = "com_funplus_sdk_account_back_button")
    private ImageButton mBackBt;
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    private ImageButton mCloseBt;
    @ViewBindId(id = "com_funplus_sdk_account_title_tv")
    private TextView mTitle;
    @ViewBindId(id = "dd_account_mobile_ly")
    private LinearLayout mobilely;
    /**
     * Holds the register info fetched on the latest click; each click overwrites it before any
     * request is built, so a request never uses values from an earlier click.
     */
    private String[] phoneInfo;
    /**
     * Nothing is done on finish; phoneInfo keeps its last value.
     */
    @Override
    protected void windowFinish() {

    }
    /**
     * Inflated for each window from whatever activity is current at that moment, so one must be.
     */
    private static View inflateView() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        return ((LayoutInflater) (activity.getBaseContext())
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(ResourceUtils.getLayoutId(activity, "dd_account_set_mobile_password"), null);
    }

    /**
     * Builds the view from the current activity before super runs, then wires the single submit
     * handler; the constructor itself sends nothing, and all network work starts from a click.
     */
    public SetMobilePasswordWindow() {
        super(inflateView(), WindowId.MobileSetPassword);
        // The application context, not the activity, is captured for toasts and resource strings
        // inside callbacks, because those callbacks may fire after the activity that opened the
        // window is gone.
        final Context applicationContext = ContextConstantUtils.getCurrentActivity().getApplicationContext();

        // The mode is read once here and captured by the click handler, so changing
        // WindowManagerCN's ModifySecreteType after this window is built does not change which
        // request this window sends.
        final WindowManagerCN.ModifySecreteType type = WindowManagerCN.getInstance().getModifySecreteType();
        // Both password fields start empty.
        newPasswordField.setText("");
        confirmPasswordField.setText("");
        initTitleBar();
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are read at click time, so whatever was typed after the window opened
                // is what gets validated.
                final String newPassword = newPasswordField.getText().toString();
                final String confirmPassword = confirmPasswordField.getText().toString();
                // Checks run in a fixed order and stop at the first failure: emptiness, then
                // length, then equality. For example "abc" and "abd" report the min-length error,
                // not the mismatch.
                if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, "请输入密码");
                    return;
                }
                if (newPassword.length() < MIN_PASSWORD_LEN || confirmPassword.length() < MIN_PASSWORD_LEN) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext,
                            ResourceUtils.getString(applicationContext, "dd_account_error_min_password_len"));
                    return;
                }
                // String.equals is exact and case-sensitive, so "Secret1" and "secret1" count as
                // different.
                if (confirmPassword.equals(newPassword) == false) {
                    WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext,
                            ResourceUtils.getString(applicationContext, "dd_account_error_password_not_match"));
                    return;
                }
                // The loading dialog goes up before the register info is read; the null path and
                // each success or failure callback take it down again.
                SetMobilePasswordWindow.showLoadingDialog();
                // The code relies on this array having index 0 (the phone, passed as the mobile to
                // register) and index 2 (the token, passed as the code to register and to the
                // reset). A shorter array throws ArrayIndexOutOfBoundsException.
                phoneInfo = WindowManagerCN.getInstance().getRegisterInfo();
                // With no stored phone info the loading dialog closes without any message; the
                // dismiss() below becomes back(), which this window ignores, so it stays open.
                if (phoneInfo == null) {
                    SetMobilePasswordWindow.dismissLoadingDialog();
                    dismiss();
                    return;
                }

                switch (type) {
                    // Reset mode sends only the token from phoneInfo; the phone number at index 0
                    // is not passed.
                    case PHONE_MODIFY:
                        // newPassword is passed as both the first and second argument. Index 2 of
                        // phoneInfo is the third.
                        CGMobileLoginCN.resetMobilePasswordApi(newPassword,
                                newPassword,
                                phoneInfo[2],
                                new CGMobileLoginCN.DDPhoneSmsCallback() {
                                    @Override
                                    public void onSuccess() {
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        // Here the current activity is passed as the popup's
                                        // context, while the register branches pass the
                                        // application context; showResultWindow inflates from the
                                        // current activity either way and uses this argument only
                                        // for resource lookups.
                                        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
                                        showResultWindow(currentActivity,new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs when the user taps the popup button:
                                                // clearExceptedWindow is given MainLogin, then this
                                                // window is dismissed.
                                                WindowManagerCN.getInstance().clearExceptedWindow(WindowId.MainLogin);
                                                dismiss();
                                            }
                                        },"密码修改成功");

                                    }

                                    @Override
                                    public void onFail(String message) {
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        // Connectivity is checked only after the call fails; when
                                        // offline, the generic network-unusable text is shown
                                        // instead of the server message.
                                        if (!SystemUtil.isNetworkConnected()) {
                                            WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, CGAccountCNError.NetworkUnusable().getExtra());
                                            return;
                                        }
                                        WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, message);
                                    }
                                }
                        );
                        break;
                    case PHONE_REGISTER:
                        // Register mode sends token, phone and new password with an empty fpid, so
                        // the account is created without reference to the current session.
                        CGMobileLoginCN.mobileRegisterApi(applicationContext,
                                phoneInfo[2],
                                phoneInfo[0],
                                newPassword,
                                "",
                                new CGMobileLoginCN.DDPhoneRegisterCallback() {
                                    @Override
                                    public void onSuccess(final String mobile, final String password, String fpid, String msg) {
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        // The popup text embeds the mobile and password as
                                        // returned by the callback, not the locally typed values.
                                        String message = String.format("注册成功，手机号：%s，密码：%s，请妥善保管。", mobile, password);

                                        // Tapping the popup button logs in with those returned
                                        // credentials as a Mobile account, under the keys "phone"
                                        // and "password", and then dismisses this window.
                                        showResultWindow(applicationContext,new Runnable() {
                                            @Override
                                            public void run() {
                                                Map<String, String> params = new HashMap<String, String>();
                                                params.put("phone", mobile);
                                                params.put("password", password);
                                                CGAccountCN.getInstance().login(CGAccountType.Mobile, params);
                                                dismiss();
                                            }
                                        }, message);

                                    }

                                    @Override
                                    public void onFail(String message) {
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        if (!SystemUtil.isNetworkConnected()) {
                                            WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, CGAccountCNError.NetworkUnusable().getExtra());
                                            return;
                                        }
                                        WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, message);
                                    }
                                }
                        );
                        break;
                    case QUICK_BINDING:
                        // Quick-binding mode uses the same register call as register mode but
                        // passes the current session's fpid, tying the phone to that existing
                        // account.
                        CGMobileLoginCN.mobileRegisterApi(applicationContext,
                                phoneInfo[2],
                                phoneInfo[0],
                                newPassword,
                                CGSessionCN.getInstance().getFpid(),
                                new CGMobileLoginCN.DDPhoneRegisterCallback() {
                                    @Override
                                    public void onSuccess(String mobile, String password, String fpid, String msg) {
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        // The session's mobile is set and saved as soon as the
                                        // server confirms, before the popup is tapped, so the
                                        // binding is stored locally even if the popup button is
                                        // never pressed.
                                        CGAccountCN.getInstance().getSession().setMobile(mobile);
                                        CGAccountCN.getInstance().getSession().save();
                                        String message = String.format("绑定成功，手机号：%s，密码：%s，请妥善保管。", mobile, password);
                                        showResultWindow(applicationContext,new Runnable() {
                                            @Override
                                            public void run() {
                                                // On the popup button, clearExceptedWindow gets
                                                // UserCenter, social info is refreshed, and this
                                                // window closes.
                                                WindowManagerCN.getInstance().clearExceptedWindow(WindowId.UserCenter);
                                                CGAccountCN.getInstance().updateSocialInfo();
                                                dismiss();
                                            }
                                        }, message);

                                    }

                                    @Override
                                    public void onFail(String message) {
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        SetMobilePasswordWindow.dismissLoadingDialog();
                                        if (!SystemUtil.isNetworkConnected()) {
                                            WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, CGAccountCNError.NetworkUnusable().getExtra());
                                            return;
                                        }
                                        WindowManagerCN.getInstance().toastMakeTextOnUIThread(applicationContext, message);
                                    }
                                }
                        );
                        break;
                }

            }
        });
    }

    /**
     * Shows a non-focusable success popup centred over the current activity and lowers that
     * activity window's alpha to 0.6 while it is up; its one button runs callback and then closes
     * the popup, and the dismiss listener sets alpha back to 1.
     */
    private void showResultWindow(final Context context,final Runnable callback,String msg){

        final Activity activity = ContextConstantUtils.getCurrentActivity();
        View dialogLayout = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(context, "dd_reset_password_success_dialog"), null);
        final Button button = (Button) dialogLayout.findViewById(ResourceUtils.getId(context, "enter"));
        TextView textView = (TextView) dialogLayout.findViewById(ResourceUtils.getId(context, "msg"));
        textView.setText(msg);
        ImageView icon = (ImageView) dialogLayout.findViewById(ResourceUtils.getId(context, "icon"));
        icon.setImageResource(ResourceUtils.getDrawableId(context,"dd__checkmark_icon"));

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Two thirds of the display width, multiplying first in integer math: 1080 gives 2160 / 3
        // = 720, and 1081 gives 2162 / 3 = 720.
        int width = size.x * 2 / 3;

        // Height wraps the content; the last argument false makes the popup non-focusable.
        final PopupWindow dialog = new PopupWindow(dialogLayout,width , ViewGroup.LayoutParams.WRAP_CONTENT,false);
        //其他不可以点击
        dialog.setOutsideTouchable(false);
        WindowManager.LayoutParams params =ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        params.alpha=0.6f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(params);
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params =ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                params.alpha=1f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(params);
            }
        });
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // callback runs before dismiss, so the branch's window changes happen before the
                // dismiss listener restores the alpha.
                callback.run();
                dialog.dismiss();
            }
        });


        //popuwindow 居中
        dialog.showAtLocation(dialogLayout, Gravity.CENTER,0,0);


    }

    @Override
    public String getWindowType() {
        return "SetMobilePasswordWindow";
    }


    /**
     * Only sets the title text and makes it visible; the back and close buttons keep whatever
     * state the layout gives them.
     */
    private void initTitleBar() {
        mTitle.setText("设置密码");
        mTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Static end-of-login hook: only in PHONE_REGISTER mode does it drop the loading dialog and
     * call clearWindows; in every other mode it does nothing.
     */
    public static void loginend(){
        WindowManagerCN.ModifySecreteType type = WindowManagerCN.getInstance().getModifySecreteType();
        if(type.equals(WindowManagerCN.ModifySecreteType.PHONE_REGISTER)){
            SetMobilePasswordWindow.dismissLoadingDialog();
            WindowManagerCN.getInstance().clearWindows();
        }
    }
}
