/*
 * Shows a real-name verification popup where the user enters a name and an ID number. The entry is
 * checked locally, and a birth date taken from the ID decides whether an under-18 warning dialog
 * appears before the server request. The constructor inflates the layout, dims the host activity,
 * fills the hint and banner, sets the close button's visibility and wires the listeners. A confirm
 * tap runs queryAuthenticateAge, which leads to popNonageWindow or popAdultWindow; popAdultWindow
 * calls commitIdCard, whose outcome goes to handleVerifyResult for the toast, the anti-addiction
 * delegate callback and dismissal of the loading dialog. Analytics events carrying the login mode
 * are reported on page show, on each attempt, on local and request failures, and on success.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.AntiAddiction.PreventingAddictionPresenter;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.IdcardClosedType;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.Utils.IdCardUtil;
import com.caltanix.sdk.account.cn.Utils.SoftKeyBoardListener;
import com.caltanix.sdk.account.cn.view.ClearEditText;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardCommitWindowVertical extends BaseWindow {
    /**
     * The constructor uses these annotated views right after the super call, so they must already
     * be bound to the inflated layout by then.
     */
    @ViewBindId(id = "banner_iv")
    public ImageView banner_iv;

    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;

    @ViewBindId(id = "describe_tv")
    public TextView describe_tv;

    @ViewBindId(id = "dd_id_et")
    public EditText dd_id_et;

    @ViewBindId(id = "dd_name_et")
    public ClearEditText dd_name_et;

    @ViewBindId(id = "dd_account_sms_large_login_button")
    public TextView confirm_bt;

    /**
     * Kept in a field so the dialog's own button callbacks can dismiss it; each popNonageWindow
     * call replaces it.
     */
    private Dialog nonageDialog;

    /**
     * commitIdCard compares the server's numeric "code" directly against these values, so they
     * mirror the server's result codes.
     */
    private static final int VERIFY_FAIL = 0;
    private static final int VERIFY_SUCCESS = 1;
    private static final int VERIFY_UNKNOWN = 2;

    public IdCardCommitWindowVertical() {
        // Inflates with a null root from the current activity's base context and registers the
        // window under the BindIdCardVertical id.
        super(((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                )
                .inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_account_idcard_verify_vertical"),
                        null),
                WindowId.BindIdCardVertical
        );
        // Resizes the popup when the soft keyboard opens, so the keyboard does not cover the input
        // fields.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        // Dims the host activity to 40% opacity while the popup is up; the dismiss listener below
        // sets it back to 1.
        lp.alpha = 0.4f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);

        String idCardHint = CGAccountCN.getInstance().getIdcardHint();

        // A null or empty hint keeps the description text that the layout defines.
        if(!TextUtils.isEmpty(idCardHint)) {
            describe_tv.setText(idCardHint);
        }

        String bannerImgPath = ContextConstantUtils.getConfigParams("Anti_Cache_ImgPath");
        String bannerImgName = ContextConstantUtils.getConfigParams("Anti_Native_ImgName");

        // The banner is hidden only when both config values are empty. A cached file path takes
        // priority over a drawable name. If decodeFile fails, it returns null and the view stays
        // visible with no image.
        if (TextUtils.isEmpty(bannerImgPath) && TextUtils.isEmpty(bannerImgName)) {
            banner_iv.setVisibility(View.GONE);
        } else {
            try {
                if (!TextUtils.isEmpty(bannerImgPath)) {
                    banner_iv.setImageBitmap(BitmapFactory.decodeFile(bannerImgPath, null));
                } else {
                    // getIdentifier returns 0 when no drawable has that name, and in that case the
                    // layout's own image is left in place.
                    int resId = ContextConstantUtils.getCurrentActivity().getResources().getIdentifier(bannerImgName, "drawable", ContextConstantUtils.getCurrentActivity().getPackageName());
                    if (resId != 0) {
                        banner_iv.setImageResource(resId);
                    }
                }
            } catch (Exception e) {
                // A failure here is only logged, and the banner stays visible.
                e.printStackTrace();
            }
        }

        initTitleBar();

        confirm_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The attempt event is reported before validation, so taps that are rejected
                // locally are still counted.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("mode", getLoginMode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                WindowManagerCN.getInstance().reportBI("authentication_try", jsonObject);

                String idCard = dd_id_et.getText().toString();
                String userName = dd_name_et.getText().toString();

                // The checks run in order: name empty, ID empty, ID format. The first one that
                // fails toasts a prompt, reports its fail code (10008, 10009 or 10010) and stops.
                // checkButtonState only recolours the button, so this is the real gate.
                if (TextUtils.isEmpty(userName)) {
                    WindowManagerCN.getInstance().toastMessage("请输入姓名");
                    traceAuthenticationFail("10008");
                    return;
                }else if (TextUtils.isEmpty(idCard)) {
                    WindowManagerCN.getInstance().toastMessage("请输入证件号码");
                    traceAuthenticationFail("10009");
                    return;
                }
                else if(!IdCardUtil.isIdcard(idCard)){
                    WindowManagerCN.getInstance().toastMessage("请输入有效的证件号码");
                    traceAuthenticationFail("10010");
                    return;
                }
                queryAuthenticateAge(idCard,userName);
            }
        });

        mCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closing asks for confirmation in a dialog without navigation bar; "continue"
                // only dismisses it and leaves the form open.
                View dialogView = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_id_code_close_dialog"), null);
                TextView switchTv=(TextView)dialogView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(),"switch_tv"));
                TextView continueTv=(TextView) dialogView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(),"continue_tv"));
                final Dialog dialog=DialogUtil.buildNoNavigationDialog(ContextConstantUtils.getCurrentActivity(),dialogView);
                dialog.show();
                continueTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                switchTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switching accounts logs out and then reports a user-cancel error through
                        // handleVerifyResult. That shows its toast, dismisses the loading dialog
                        // and calls the delegate's error callback, and then every window is
                        // cleared.
                        dialog.dismiss();
                        CGAccountCN.getInstance().logout();
                        CGError error = CGAccountCNError.CGErrorUserCancelIDVerification();
                        IdCardCommitWindowVertical.this.handleVerifyResult(VERIFY_FAIL, error);
                        WindowManagerCN.getInstance().clearWindows();
                    }
                });
            }
        });

        dd_id_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Forces the ID to uppercase, so a trailing "x" becomes "X". setText fires this
                // watcher again, but on that second pass the text is already uppercase, which ends
                // the loop. The cursor is moved back to the end.
                String s = editable.toString();
                if (!s.equals(s.toUpperCase())) {
                    String upperCase = s.toUpperCase();
                    dd_id_et.setText(upperCase);
                    dd_id_et.setSelection(dd_id_et.getText().length());
                }

                // Refreshes the button background after every ID edit.
                checkButtonState();
            }
        });

        SoftKeyBoardListener.setListener(ContextConstantUtils.getCurrentActivity(),
                new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                    @Override
                    public void keyBoardShow() {
                        moveView(true);
                    }

                    @Override
                    public void keyBoardHide() {
                        // When the keyboard hides, focus is cleared from whichever field holds it,
                        // and the ID field is checked first.
                        if (dd_id_et.hasFocus()) {
                            dd_id_et.clearFocus();
                        }else if(dd_name_et.hasFocus()){
                            dd_name_et.clearFocus();
                        }
                    }
                });

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the full opacity of the activity window that was dimmed in the
                // constructor.
                WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);
            }
        });
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", getLoginMode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The page-show event is reported once per construction, after all the listeners are
        // wired.
        WindowManagerCN.getInstance().reportBI("authentication_page_show", jsonObject);

    }

    /**
     * Maps the session's account type to a numeric string code, for example WeChat gives "3" and
     * Mobile gives "1". Any type not listed, including null, gives "".
     */
    private String getLoginMode(){
        String loginMode = "";

        CGAccountType accountType = CGSessionCN.getInstance().getAccountType();

        if(accountType == CGAccountType.Express){
            loginMode = "2";
        }else if(accountType == CGAccountType.WeChat){
            loginMode = "3";
        }else if(accountType == CGAccountType.QQ){
            loginMode = "4";
        }else if(accountType == CGAccountType.TapTap){
            loginMode = "7";
        }else if(accountType == CGAccountType.DouYin){
            loginMode = "8";
        }else if(accountType == CGAccountType.Alipay){
            loginMode = "9";
        }else if(accountType == CGAccountType.Mobile){
            loginMode = "1";
        }

        return loginMode;
    }

    private void checkButtonState() {
        String idCard = dd_id_et.getText().toString();
        String userName = dd_name_et.getText().toString();
        // Requires a non-empty ID that passes IdCardUtil and a non-empty name. It only swaps
        // between the normal and grey drawables.
        if (!TextUtils.isEmpty(idCard) && IdCardUtil.isIdcard(idCard)&&!TextUtils.isEmpty(userName)) {
            confirm_bt.setBackground(ContextConstantUtils.getCurrentActivity().getResources()
                    .getDrawable(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "dd__account_confirm_normal_button")));
        } else {
            confirm_bt.setBackground(ContextConstantUtils.getCurrentActivity().getResources()
                    .getDrawable(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "dd__account_confirm_grey_button")));
        }
    }

    private void initTitleBar() {
        IdcardClosedType closedType = PreventingAddictionPresenter.idcardClosedType;
        // Switching on a null enum throws NullPointerException, so idcardClosedType must be set
        // before this window is built.
        switch (closedType) {
            case CLOSED:
                mCloseBt.setVisibility(View.GONE);
                break;
            case OPENED:
                mCloseBt.setVisibility(View.VISIBLE);
                break;
            case CONFIGURABLE:
                // In CONFIGURABLE mode, the account's flag decides: true hides the close button.
                boolean hideCloseBtn = CGAccountCN.getInstance().isMissCloseBtInIdCard();
                if (hideCloseBtn) {
                    mCloseBt.setVisibility(View.GONE);
                } else {
                    mCloseBt.setVisibility(View.VISIBLE);
                }
                break;
            // Any other value leaves the visibility that the layout sets.
            default:
        }
    }

    private void queryAuthenticateAge(String idcard, String userName) {

        // 15-digit IDs carry only a two-digit birth year
        String birthday = "";
        // The birth date is six digits from index 6 in a 15-digit ID and eight digits from index 6
        // in an 18-digit ID. For example, the slice "850312" becomes "19850312", while an 18-digit
        // ID yields something like "20090715" directly.
        if (idcard.length() == 15) {
            birthday = "19" + idcard.substring(6, 12);
        } else if (idcard.length() == 18) {
            birthday = idcard.substring(6, 14);
        }
        // Any other length leaves birthday empty, so the parse fails, birthDate stays null and
        // the age comes back as -1.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        Date birthDate = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into a later date instead of failing.
            birthDate = fmt.parse(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int age = getAgeByDate(birthDate);
        // An age of -1 (no date, or a date in the future) is treated as adult. Ages 0 to 17 get
        // the warning first, so for example 17 leads to popNonageWindow.
        if (age < 0 || age >= 18) {
            popAdultWindow(idcard, userName);
        } else {
            popNonageWindow(age, idcard, userName);
        }
    }

    private void popNonageWindow(int age, final String idcard, final String userName) {
        String content;
        // The age brackets are: under 8, 8 to 15, and 16 to 17.
        if (age < 8) {
            content = CGAccountCN.tips_age8;
        } else if (age >= 8 && age < 16) {
            content = CGAccountCN.tips_age16;
        } else {
            content = CGAccountCN.tips_age18;
        }
        try {
            // Turns literal backslash-n sequences in the tip text into real line breaks. A null
            // tip throws here; the exception is caught and the content stays null.
            content = content.replace("\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The confirm button still goes on to server verification. "Re-enter" dismisses the
        // dialog, reports fail code 10011 and leaves the form open for editing.
        nonageDialog = DialogUtil.buildDialog(ContextConstantUtils.getCurrentActivity(), "未成年提示", content, "确定", new Runnable() {
            @Override
            public void run() {
                if (nonageDialog != null) {
                    nonageDialog.dismiss();
                }
                popAdultWindow(idcard, userName);
            }
        }, "重新填写", new Runnable() {
            @Override
            public void run() {
                if (nonageDialog != null) {
                    nonageDialog.dismiss();
                }
                traceAuthenticationFail("10011");
            }
        });
        // The dialog is shown only if it is not already visible.
        if (nonageDialog != null && !nonageDialog.isShowing()) {
            nonageDialog.show();
        }
    }

    private void popAdultWindow(final String idCard, final String userName) {
        // The loading dialog is dismissed only by handleVerifyResult. If the server returns a code
        // other than 0, 1 or 2, it stays up.
        showLoadingDialog();

        commitIdCard(idCard, userName);
    }

    /**
     * The "check" parameter is sent only when the stored flag is true. "check_way" falls back to 2
     * when nothing is stored.
     */
    public void commitIdCard(final String idCard, final String userName) {
        Map<String, String> params = new HashMap<>();

        params.put("method", "idCardVerified");
        params.put("fpid", CGAccountCN.getInstance().getSession().getFpid());
        params.put("game_id", ContextConstantUtils.getGameId());

        if (LocalStorageUtils.retrieveBoolean(ContextConstantUtils.getActiveContext(), "is_idcard_verify_use_pay_service", false)) {
            params.put("check", "true");
        }
        params.put("check_way", String.valueOf(LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "check_way", 2)));

        params.put("id_card", idCard);
        params.put("name",userName);
        params.put("session_key", ContextConstantUtils.getSessionKey());

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // If the response has no readable "code", the value stays 0 (VERIFY_FAIL), and only
                // a verified code marks the session.
                int code = 0;
                String msg = null;
                try {
                    // msg and pi are read in the same try block as code. A response like
                    // {"code":1} sets code, then getString("msg") throws, so msg stays null and pi
                    // is not saved even if it is present.
                    code = response.getInt("code");
                    msg = response.getString("msg");
                    if (response.has("pi")) {
                        String pi = response.getString("pi");
                        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "idcard_verify_PI", pi);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any non-zero code, including codes outside 0 to 2, marks the session verified,
                // stores the ID and saves the session.
                if (code != VERIFY_FAIL) {
                    CGAccountCN.getInstance().getSession().setIdCardVerify(true);
                    CGAccountCN.getInstance().getSession().setIdCard(idCard);
                    CGAccountCN.getInstance().getSession().save();
                }

                // The server code is compared directly with the VERIFY_* constants: 0 fails with
                // the server's message, and 1 or 2 both count as success.
                handleVerifyResult(code, code == VERIFY_FAIL ? CGError.createUnKnowError(CGError.ErrorUnspecific.getErrCode(), msg) : null);
            }

            @Override
            public void onError(final CGError error) {
                // The error path switches to the UI thread before touching views. The success path
                // calls handleVerifyResult on whatever thread delivers onSuccess.
                WindowManagerCN.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleVerifyResult(VERIFY_FAIL, error);

                        // The failure event reuses the request error's code as its error_code,
                        // after handleVerifyResult has already toasted.
                        traceAuthenticationFail(String.valueOf(error.getErrCode()));
                    }
                });
            }
        });
    }

    /**
     * On failure, the toast uses the error's extra text when there is one, and a default failure
     * message otherwise. The delegate can receive a null error.
     */
    private void handleVerifyResult(final int code, CGError error) {
        PreventingAddictionPresenter.PreventingAddictionDelegate delegate = PreventingAddictionPresenter.getPreventingAddictionDelegate();
        if (code == VERIFY_FAIL) {
            String msg = "";
            if (error != null && !TextUtils.isEmpty(error.getExtra())) {
                msg = error.getExtra();
            } else {
                msg = "实名认证失败！";
            }
            WindowManagerCN.getInstance().toastMessage(msg);

            dismissLoadingDialog();
            if (delegate != null) {
                delegate.OnAccountRealNameAuthError(error);
            }

            return;
        } else if (code == VERIFY_SUCCESS || code == VERIFY_UNKNOWN) {
            WindowManagerCN.getInstance().clearWindows();
            WindowManagerCN.getInstance().toastMessage("实名认证成功！");
            dismissLoadingDialog();
            CGAccountCN.getInstance().updateSocialInfo();

            if (delegate != null) {
                delegate.OnRealNameAuthSuccess();
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mode", getLoginMode());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            WindowManagerCN.getInstance().reportBI("authentication_success", jsonObject);
        }
    }

    private void traceAuthenticationFail(String errorCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode", getLoginMode());
            jsonObject.put("error_code", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WindowManagerCN.getInstance().reportBI("authentication_fail", jsonObject);
    }

    /**
     * Counts whole years completed. For example, if the birth day is the 15th of a month, today is
     * the 14th of that same month and the year difference is 16, the result is 15.
     */
    private int getAgeByDate(final Date birthDate) {
        if (birthDate == null) {
            return -1;
        }

        Calendar calendar = Calendar.getInstance();
        // A birth date later than now returns -1, the same as a missing date.
        if (calendar.getTimeInMillis() - birthDate.getTime() < 0) {
            return -1;
        }

        int yearNow = calendar.get(Calendar.YEAR);
        int monthNow = calendar.get(Calendar.MONTH);
        int dayOfMonthNow = calendar.get(Calendar.DAY_OF_MONTH);

        // The current date's fields are read before this call, because setTime reuses the same
        // Calendar for the birth date.
        calendar.setTime(birthDate);
        int yearBirth = calendar.get(Calendar.YEAR);
        int monthBirth = calendar.get(Calendar.MONTH);
        int dayOfMonthBirth = calendar.get(Calendar.DAY_OF_MONTH);

        int age = yearNow - yearBirth;

        // One year is taken off when this year's birthday has not yet come: either an earlier
        // month, or the same month with an earlier day.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }
        return age;
    }

    private void moveView(boolean bool) {

    }

    @Override
    protected void windowFinish() {

    }

    @Override
    public String getWindowType() {
        return null;
    }
}
