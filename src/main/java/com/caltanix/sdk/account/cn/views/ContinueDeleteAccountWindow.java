/*
 * Runs a full-screen account-deletion flow inside a popup. The flow goes through a conditions
 * page, the deletion agreement, a real-name ID check, an optional phone number with submission,
 * and finally a completion notice. A single WebView shows each page in turn, and the steps are
 * swapped by toggling the visibility of shared layouts. The isProtocol flag decides whether
 * verifyReadButton advances from the conditions page to the agreement or from the agreement to the
 * name and ID form. Two CGRemoveAccountManager calls gate progress: checkIDCard must succeed
 * before the commit step appears, and removeCNAccount sends the name and ID captured during that
 * check. While the popup is up, reload makes the host activity window transparent, and the dismiss
 * listener restores it.
 */
package com.caltanix.sdk.account.cn.views;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.Utils.DDErrorCode;
import com.caltanix.sdk.account.cn.Utils.IdCardUtil;
import com.caltanix.sdk.account.cn.view.ClearEditText;
import com.caltanix.sdk.account.removal.AccountRemovalBean;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.ResourceUtils;

/**
 * Fields marked ViewBindId are looked up in the inflated layout by resource name. The constructor
 * dereferences several of them right after super returns, so they must be bound by then.
 */
public class ContinueDeleteAccountWindow extends BaseWindow {


    @ViewBindId(id = "verify_name_sv")
    public ScrollView verifyNameSv;

    @ViewBindId(id = "complete_cl")
    public LinearLayout completeCl;

    @ViewBindId(id = "tip_tv")
    public TextView tipTv;

    @ViewBindId(id = "complete_btn")
    public Button completeBtn;
    //主题
    @ViewBindId(id = "com_funplus_sdk_account_title_tv")
    public TextView titleHtml;
    //输入姓名 输入手机号码
    @ViewBindId(id = "edit_name")
    public ClearEditText editName;

    @ViewBindId(id = "edit_mobile")
    public ClearEditText editMobile;

    //协议内容
    @ViewBindId(id = "protocol_webview")
    public WebView protocolWebView;

    //已阅读并同意
    @ViewBindId(id = "agree_with_protocol_cb")
    public CheckBox agreeWithProtocolCb;

    //账号注销协议
    @ViewBindId(id = "account_cancellation_agreement")
    public TextView accountCancellationAgreement;

    @ViewBindId(id = "edit_id_card")
    public ClearEditText editIdCard;

    //交互按钮
    @ViewBindId(id = "verify_read_button")
    public Button verifyReadButton;

    @ViewBindId(id = "give_up_button")
    public Button giveUpButton;

    @ViewBindId(id = "commit_button")
    public Button commitButton;

    @ViewBindId(id = "verify_button")
    public Button verifyButton;

    //返回与关闭按钮
    @ViewBindId(id = "com_funplus_sdk_account_back_button")
    public ImageButton backBtn ;

    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton closeBtn;

    @ViewBindId(id = "verify_name_cl")
    public LinearLayout verifyNameCl;

    @ViewBindId(id = "bottom_cl")
    public LinearLayout bottomLl;
    @ViewBindId(id = "title_layout")
    public RelativeLayout titleLayout;

    @ViewBindId(id = "add_phone_number_tip_tv")
    public TextView addPhoneNumberTipTv;
    @ViewBindId(id = "remove_success_tip")
    public TextView removeSuccessTip;


    /**
     * These are written on every verify tap, before any validation runs, and are read back by the
     * commit handler. The commit button only appears after checkIDCard reports no error, so at
     * that point they hold the values the server accepted.
     */
    private String mIdCardNumber;
    private String mName;
    //是否点过下一步 来控制展示协议
    public boolean isProtocol = false;
    /**
     * Template passed to String.format with two %s slots: applicationTime goes in the first and
     * the int delayTime in the second. For example, a delayTime of 15 renders as "进入15天犹豫期". The
     * font tags are then turned into styled text by Html.fromHtml.
     */
    private static final String completeTip = "<font color=#697077>您的账号已于</font><font color=#1A1A1A>%s</font><font color=#697077>成功提交注销申请，进入</font><font color=#1A1A1A>%s天</font><font color=#697077>犹豫期，在此期间可通过联系客服或登录游戏并按提示操作取消注销，如您在犹豫期未申请取消注销，也未出现任何不得注销的事由，在犹豫期届满后，该账号将永久注销。</font>";

    /**
     * Inflates the layout with the current activity's base context and sizes the popup to fill the
     * parent in both directions. The rest of the constructor configures the WebView, loads the
     * first step and wires every button.
     */
    public ContinueDeleteAccountWindow() {
        super(
                ((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity().getBaseContext(), "dd_continue_delete_account"), null),
                WindowId.ContinueDeleteAccount,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT);
        // The loading dialog stays up until onPageFinished fires for the conditions page, which is
        // loaded by showRemoveConditionsView below. It is posted to show after the push, whose
        // hide() of the window beneath dismisses the loading dialog.
        WindowManagerCN.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        });
        // Starts at false so that the first tap on verifyReadButton moves from the conditions page
        // to the agreement rather than straight to the ID form.
        isProtocol = false;

        // 设置WebView
        setWebViewConfig();
        // 展示注销条件
        showRemoveConditionsView();

        //事件
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Back is only visible while the full agreement is shown. goBack returns the WebView to
        // the previously loaded page in its history, and showAllProtocolView restores the close
        // button and the bottom checkbox bar. If there is no history, only the chrome is restored.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(protocolWebView.canGoBack()){
                    protocolWebView.goBack();
                }
                showAllProtocolView();
            }
        });

        // The next button is usable only while the box is ticked; its label switches at the same
        // time.
        agreeWithProtocolCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                verifyReadButtonAgreeStatus(isChecked);
            }
        });

        accountCancellationAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancellationAgreementView();
            }
        });

        // Two-stage button. On the first tap, showCancellationProtocol unticks the checkbox, and
        // that tick change fires the listener above, which disables the button again. The user
        // must therefore tick the agreement before the second tap can open the name and ID form.
        verifyReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isProtocol){
                    isProtocol = true;
                    showCancellationProtocol();
                }else {
                    showVerifyName();
                }
            }
        });

        // Undoes what reload set up: the host window goes back to full opacity and to resize mode
        // for the soft keyboard.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                layoutParams.alpha = 1f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(layoutParams);
                ContextConstantUtils.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        // Checks run in order and stop at the first failure: empty name, empty ID, then the
        // IdCardUtil format check, and only then the server request. Each failure shows a toast
        // and sends nothing.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = editName.getText().toString();
                String idCardNumber = editIdCard.getText().toString();
                ContinueDeleteAccountWindow.this.mIdCardNumber = idCardNumber;
                ContinueDeleteAccountWindow.this.mName = name;
                if(TextUtils.isEmpty(name)){
                    WindowManagerCN.getInstance().toastMessage("请输入姓名");
                    return;
                }

                if(TextUtils.isEmpty(idCardNumber)){
                    WindowManagerCN.getInstance().toastMessage("请输入证件号码");
                    return;
                }
                boolean isIDCardValid = IdCardUtil.isIdcard(idCardNumber);
                if (!isIDCardValid) {
                    WindowManagerCN.getInstance().toastMessage("请输入有效的证件号码");
                    return;
                }
                showLoadingDialog();
                CGRemoveAccountManager.getInstance().checkIDCard(name, idCardNumber, new CGRemoveAccountManager.RemovalCallBack() {
                    @Override
                    public void callback(AccountRemovalBean accountRemovalBean) {
                        // The loading dialog and focus are cleared before the null check. A null
                        // response therefore just leaves the form as it was, with no message
                        // shown.
                        dismissLoadingDialog();
                        clearFocus();
                        if(accountRemovalBean==null) return;
                        if(accountRemovalBean.error!=null) {
                            String errorMsg = accountRemovalBean.error.getExtra();
                            // Error code 2409 is replaced with a fixed hint to use the account's
                            // registered real-name details. Every other error shows the error's
                            // extra text as returned.
                            if(accountRemovalBean.error.getErrCode() == 2409){
                                errorMsg = "请使用该账号实名登记时的信息";
                            }
                            WindowManagerCN.getInstance().toastMessage(errorMsg);
                        }else {
                            realNameAuthenticationPassed();
                        }
                    }
                });
            }
        });

        // The phone number is optional. When the field is empty, no mobile is set on the request;
        // when it is filled, it must match the pattern from CGAccountCN or the submission is
        // aborted with a toast.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CGBaseRemovalAccountInfo accountInfo = new CGBaseRemovalAccountInfo();
                accountInfo.setName(mName);
                accountInfo.setIdNumber(mIdCardNumber);
                String phone = editMobile.getText().toString();
                if(!TextUtils.isEmpty(phone)){
                    if (!DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone)) {
                        WindowManagerCN.getInstance().toastMessage(DDErrorCode.PHONE_NUMBER_INVALID);
                        return;
                    }
                    accountInfo.setMobile(phone);
                }

                showLoadingDialog();
                CGRemoveAccountManager.getInstance().removeCNAccount(accountInfo, new CGRemoveAccountManager.RemovalCallBack() {
                    @Override
                    public void callback(AccountRemovalBean accountRemovalBean) {
                        dismissLoadingDialog();
                        clearFocus();
                        if (accountRemovalBean == null) return;
                        if (accountRemovalBean.error != null) {
                            WindowManagerCN.getInstance().toastMessage(DDErrorCode.CANCELLATION_APPLICATION_FAILED);
                        } else {
                            // The removal details are read from the manager after a successful
                            // call. If they are null, the user sees the missing-details error and
                            // the form stays visible.
                            CGAccountRemovalDetailInfo cgAccountRemovalDetailInfo = CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
                            if(cgAccountRemovalDetailInfo==null) {
                                WindowManagerCN.getInstance().toastMessage(CGAccountError.MissingDeletionDetails().getExtra());
                                return;
                            }
                            String time = cgAccountRemovalDetailInfo.applicationTime;
                            int delayTime = cgAccountRemovalDetailInfo.delayTime;
                            // Only the title and form are hidden and the completion layout is
                            // shown; the window itself stays open until completeBtn is pressed.
                            removeSuccessTip.setText(Html.fromHtml(String.format(completeTip,time,delayTime)));
                            //弹出申请成功
                            titleLayout.setVisibility(View.GONE);
                            verifyNameSv.setVisibility(View.GONE);

                            completeCl.setVisibility(View.VISIBLE);
                        }

                    }
                });

            }
        });

        // Clears the SDK's window stack, opens the user center, and then reports the removal
        // result for the current user id with the manager's status codes.
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManagerCN.getInstance().clearWindows();
                WindowManagerCN.getInstance().showUserCenter();
                CGRemoveAccountManager.getInstance().onRemoveAccountCallback(ContextConstantUtils.getUserId(), CGRemoveAccountManager.removeStatusCodeGeneral,CGRemoveAccountManager.removeStatusCode,null);
            }
        });

        giveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    /**
     * Called after each server response so that none of the three inputs keeps focus once the view
     * changes.
     */
    private void clearFocus() {
        editName.clearFocus();
        editMobile.clearFocus();
        editIdCard.clearFocus();
    }

    /**
     * Turns the ID form into the submission form: the name, ID and verify controls are hidden, and
     * the phone field, give-up button and commit button are shown. The tip includes delayTime only
     * when removal details exist; otherwise the tip is set to an empty string.
     */
    private void realNameAuthenticationPassed() {
        setTitle("dd_submit_cancellation_application");
        CGAccountRemovalDetailInfo cgAccountRemovalDetailInfo = CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
        String commitTip = "";
        if(cgAccountRemovalDetailInfo!=null)
            commitTip =  String.format(ResourceUtils.getString(ContextConstantUtils.getActiveContext(), "dd_remove_account_commit_tip"), cgAccountRemovalDetailInfo.delayTime);
        tipTv.setText(commitTip);
        verifyButton.setVisibility(View.GONE);
        editIdCard.setVisibility(View.GONE);
        editName.setVisibility(View.GONE);

        addPhoneNumberTipTv.setVisibility(View.VISIBLE);
        editMobile.setVisibility(View.VISIBLE);

        giveUpButton.setVisibility(View.VISIBLE);
        commitButton.setVisibility(View.VISIBLE);
    }

    /**
     * The enabled state picks the label key: "dd_next_step" when ticked, "dd_read_all" when not.
     * The text is resolved through the active context's resources.
     */
    private void verifyReadButtonAgreeStatus(boolean enable){
        verifyReadButton.setEnabled(enable);
        String text = enable?"dd_next_step":"dd_read_all";
        String result = ResourceUtils.getString(ContextConstantUtils.getActiveContext(),text);
        verifyReadButton.setText(result);
    }

    /**
     * First step. It shows the bottom bar with the conditions wording on the checkbox and loads
     * the conditions page, whose onPageFinished dismisses the loading dialog started in the
     * constructor.
     */
    private void showRemoveConditionsView() {
        setTitle("dd_account_title_cancellation_conditions");
        String result = ResourceUtils.getString(ContextConstantUtils.getActiveContext(),"dd_meet_the_conditions");
        bottomLl.setVisibility(View.VISIBLE);
        agreeWithProtocolCb.setText(result);
        protocolWebView.loadUrl(CGAccountCN.CONDITION_OF_ACCOUNT_DELETION);
    }

    /**
     * Restores the agreement step's chrome after the full agreement view. The checkbox text and
     * tick state are left as they were.
     */
    private void showAllProtocolView() {
        setTitle("dd_account_title_cancellation_protocol");
        backBtn.setVisibility(View.GONE);
        closeBtn.setVisibility(View.VISIBLE);
        bottomLl.setVisibility(View.VISIBLE);
    }

    /**
     * Second step. The checkbox is reworded and unticked, the link to the full agreement is shown,
     * and the agreement page is loaded.
     */
    private void showCancellationProtocol() {
        setTitle("dd_account_title_cancellation_protocol");
        String result = ResourceUtils.getString(ContextConstantUtils.getActiveContext(),"dd_have_read_and_agree");
        agreeWithProtocolCb.setText(result);
        agreeWithProtocolCb.setChecked(false);
        accountCancellationAgreement.setVisibility(View.VISIBLE);
        protocolWebView.loadUrl(CGAccountCN.AGREEMENT_OF_ACCOUNT_DELETION);
    }

    /**
     * Hides the bottom bar, so the checkbox and next button are unreachable until back is pressed,
     * and swaps the close button for back.
     */
    private void showCancellationAgreementView(){
        backBtn.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.GONE);
        bottomLl.setVisibility(View.GONE);
        protocolWebView.loadUrl(CGAccountCN.ENTIRE_AGREEMENT_OF_ACCOUNT_DELETION);
        setTitle("dd_account_title_cancellation_protocol_all");
    }

    /**
     * Looks up the string resource whose name is the given key and shows it as the title.
     */
    private void setTitle(String key){
        String result = ResourceUtils.getString(ContextConstantUtils.getActiveContext(),key);
        titleHtml.setText(result);
    }

    /**
     * Third step. The watcher only ever enables verifyButton once both fields are non-empty;
     * clearing a field later leaves the button enabled. That case is still caught by the empty
     * checks in the verify handler.
     */
    private void showVerifyName(){
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = editName.getText().toString();
                String idCardNumber = editIdCard.getText().toString();
                if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idCardNumber)){
                    verifyButton.setEnabled(true);
                }
            }
        };
        editName.addTextChangedListener(watcher);
        editIdCard.addTextChangedListener(watcher);

        // The WebView and the agreement controls are hidden for good here. No later step makes
        // them visible again.
        protocolWebView.setVisibility(View.GONE);
        bottomLl.setVisibility(View.GONE);
        accountCancellationAgreement.setVisibility(View.GONE);

        setTitle("dd_id_number_authentication");
        verifyButton.setVisibility(View.VISIBLE);
        verifyNameCl.setVisibility(View.VISIBLE);
        verifyNameSv.setVisibility(View.VISIBLE);
        String tip = ResourceUtils.getString(ContextConstantUtils.getActiveContext(),"dd_remove_account_real_name_tip");
        tipTv.setText(tip);
    }

    /**
     * Returns early if the WebView was not bound. LOAD_NO_CACHE makes every loadUrl fetch the page
     * again instead of reusing a cached copy.
     */
    private void setWebViewConfig() {
        if(protocolWebView == null) return;
        protocolWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        protocolWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        protocolWebView.getSettings().setSaveFormData(false);
        protocolWebView.getSettings().setJavaScriptEnabled(true);
        protocolWebView.getSettings().setSupportZoom(true);
        protocolWebView.getSettings().setBuiltInZoomControls(true);
        protocolWebView.getSettings().setDomStorageEnabled(true);
        protocolWebView.getSettings().setDisplayZoomControls(false);
        protocolWebView.getSettings().setLoadWithOverviewMode(true);
        protocolWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        protocolWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        protocolWebView.getSettings().setUseWideViewPort(true);
        protocolWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        protocolWebView.getSettings().setAllowFileAccess(true);
        protocolWebView.getSettings().setAllowContentAccess(true);
        protocolWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        protocolWebView.getSettings().setBlockNetworkImage(false);
        protocolWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Each in-page navigation raises the loading dialog, and onPageFinished clears it. Both
        // URL overrides fall through to the WebView loading the URL itself.
        protocolWebView.setWebViewClient(new WebViewClient(){


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                showLoadingDialog();
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                showLoadingDialog();
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Makes the host activity window fully transparent while this popup covers it and switches the
     * soft keyboard to pan mode. The dismiss listener reverses both.
     */
    @Override
    public void reload() {
        hideNavigationBar(this);
        WindowManager.LayoutParams layoutParams = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        layoutParams.alpha = 0f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(layoutParams);
        ContextConstantUtils.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Returning true marks this window as one the user is allowed to close.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public String getWindowType() {
        return "ContinueDeleteAccountWindow";
    }

    @Override
    public void windowFinish() {

    }


    /**
     * The WebView is destroyed after super.dismiss, whether the popup was closed, given up or
     * dismissed elsewhere; the null check covers an unbound view.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(protocolWebView!=null) protocolWebView.destroy();
    }
}
