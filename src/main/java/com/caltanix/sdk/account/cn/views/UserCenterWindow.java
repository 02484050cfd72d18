/*
 * Shows the signed-in account's details and the actions it allows. The constructor binds the
 * annotated views and attaches handlers for the protocol pages, logout confirmation,
 * phone/WeChat/QQ binding, change password and close, then calls reload. reload reads CGSessionCN
 * and the CGDataControl social lists to set the fpid line, the bound-info text and which buttons
 * show, hiding the bind buttons first so it can run again. The phone-bind handler stores a
 * ModifySecreteType in WindowManagerCN before opening the MobileRegister window, and
 * SetMobilePasswordWindow reads that mode to pick its request.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.ViewAnnotation.ViewBindUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.List;

public class UserCenterWindow extends BaseWindow {
    @ViewBindId(id = "dd_account_bound_info")
    private TextView boundInfoField;
    @ViewBindId(id = "dd_account_fpid")
    private TextView fpidField;
    @ViewBindId(id = "dd_account_change_password_button")
    private Button changePasswordBtn;
    @ViewBindId(id = "dd_account_bind_account_button")
    private Button bindBtn;
    @ViewBindId(id = "dd_account_bind_qq_button")
    private Button bindQQBtn;
    @ViewBindId(id = "dd_account_bind_wechat_button")
    private Button bindWcBtn;
    @ViewBindId(id = "dd_account_mobile_info")
    private TextView mobileInfoField;
    /**
     * Set by reload: true for a guest with no phone and no bound platform, false for a WeChat or
     * QQ account that is shown the link-phone button; other cases leave it unchanged.
     */
    private boolean mIsBind = false;
    /**
     * Recomputed on every reload from whether the channel's social type list contains "mobile";
     * WeChat and QQ accounts are offered the link-phone button only when it is true.
     */
    private boolean hasMobileLogin = false;
    /**
     * Replaced on each tap of the logout row; both callbacks dismiss whichever dialog was built
     * last.
     */
    private Dialog logoutDialog;
    @ViewBindId(id = "com_funplus_sdk_account_back_button")
    public ImageButton mBackBt;
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;
    @ViewBindId(id = "com_funplus_sdk_account_title_tv")
    public TextView mTitle;
    @ViewBindId(id = "dd_account_logout_clickable")
    private RelativeLayout logoutClickable;
    @ViewBindId(id="user_server_pro")
    private TextView serverTx;
    @ViewBindId(id="privacy_pro")
    private TextView privacyTx;


    /**
     * Returns true, reporting this window as closable by the user.
     */
    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }
    @Override
    public String getWindowType() {
        return "UserCenterWindow";
    }
    /**
     * A view inflated for each window; reload must reset anything it may have changed before.
     */
    private static View inflateView() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        return ((LayoutInflater) (activity.getBaseContext())
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(ResourceUtils.getLayoutId(activity, "dd_account_user_center"), null);
    }
    /**
     * Binds views, attaches every click handler, applies the constructor-time visibility rules,
     * and ends with reload so the display reflects the session as it is at construction.
     */
    public UserCenterWindow() {
        super(inflateView(), WindowId.UserCenter);
        final Activity activity = ContextConstantUtils.getCurrentActivity();
        // Fills the annotated fields from the inflated view, before any of them is touched below.
        ViewBindUtils.BindAnalyz( this, view );
        mTitle.setText("用户中心");
        mTitle.setVisibility(View.VISIBLE);
        mCloseBt.setVisibility(View.VISIBLE);

        // Clearing the transformation method removes the button's default text transformation,
        // such as all-caps on Material themes, so labels show exactly as set.
        bindBtn.setTransformationMethod(null);

        changePasswordBtn.setTransformationMethod(null);
        serverTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both protocol pages open in a web view dialog over the activity captured when
                // the window was built.
                SystemUtil.showWebViewDialog(activity,CGAccountCN.ACCOUNT_USER_SERVER_PROTOCOL_URL);
            }
        });
        privacyTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.showWebViewDialog(activity,CGAccountCN.ACCOUNT_USER_PRIVACY_PROTOCOL_URL);
            }
        });

        logoutClickable.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logoutDialog is read inside the callbacks. They only run after the assignment has
                // finished, so the field is already set when they fire.
                logoutDialog = DialogUtil.buildDialog(activity, null, "登出当前账号？", "确定", new Runnable() {

                    @Override
                    public void run() {
                        logoutDialog.dismiss();
                        // On confirm the dialog is dismissed, the user-center close is reported,
                        // and only then is logout called.
                        CGAccountCN.getInstance().onCloseUserCenter();
                        CGAccountCN.getInstance().logout();
                    }
                }, "取消", new Runnable() {

                    @Override
                    public void run() {
                        logoutDialog.dismiss();
                    }
                });
                // Shown only when DialogUtil returned a dialog.
                if(logoutDialog != null){
                    logoutDialog.show();
                }

            }
        });

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGAccountType type = CGAccountCN.getInstance().getSession().getAccountType();
                // Account type is read at tap time: WeChat and QQ select LINKING, Express selects
                // QUICK_BINDING, and any other type leaves the previously stored mode in place;
                // MobileRegister opens in every case.
                switch (type) {
                    case WeChat:
                    case QQ:
                        WindowManagerCN.getInstance().setModifySecreteType(WindowManagerCN.ModifySecreteType.LINKING);
                        break;
                    case Express:
                        WindowManagerCN.getInstance().setModifySecreteType(WindowManagerCN.ModifySecreteType.QUICK_BINDING);
                        break;
                }
                WindowManagerCN.getInstance().showWindow(WindowId.MobileRegister);
            }
        });

        bindWcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGAccountCN.getInstance().bind(CGAccountType.WeChat);
            }
        });

        bindQQBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGAccountCN.getInstance().bind(CGAccountType.QQ);
            }
        });

        // on using third party login, not to show the change password button
        if (CGSessionCN.getInstance().getAccountType().equals(CGAccountType.WeChat)
                || CGSessionCN.getInstance().getAccountType().equals(CGAccountType.Express) ||
                !CGAccountCN.getInstance().isEnableChangePassword()) {
            // This only sets the starting state: reload below sets this button's visibility again
            // for each account type its switch covers, showing it only for Email with
            // change-password enabled.
            changePasswordBtn.setVisibility(View.GONE);
        }

        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManagerCN.getInstance().showChangePassword();
            }
        });

        mCloseBt.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Queued jobs run first, then the close is reported, then the window is dismissed.
                CGAccountCN.getInstance().runJobsInQueue();
                CGAccountCN.getInstance().onCloseUserCenter();
				dismiss();
			}
		});

        // The logout row is only ever made visible here; when the flag is false it keeps the
        // layout's own visibility.
        if (CGAccountCN.getInstance().isEnableLogoutInUserCenter() == true) {
            logoutClickable.setVisibility(View.VISIBLE);
        }

        // reload runs last, after every handler is attached, and refreshes the same views whenever
        // it is called again.
        reload();
    }

    /**
     * Rebuilds the display from CGSessionCN: hides the three bind buttons, then re-shows what the
     * account type and channel lists call for, so a repeated call never keeps buttons from an
     * earlier state.
     */
    @Override
    public void reload() {
        CGSessionCN session = CGSessionCN.getInstance();
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // The resource string is a format whose single argument is the full-width colon followed
        // by the fpid.
        fpidField.setText(String.format(ResourceUtils.getString(activity, "dd_account_usercenter_your_fpid"),
                "：" + session.getFpid()));
        CGAccountType accountType = session.getAccountType();
        String mobile = session.getMobile();

        //清除默认值
        bindBtn.setVisibility(View.GONE);
        bindWcBtn.setVisibility(View.GONE);
        bindQQBtn.setVisibility(View.GONE);

        List<String> binds = CGDataControl.getSocialTypeList();
        hasMobileLogin = binds.contains("mobile");//渠道是否支持手机登陆

        switch (accountType) {
            case Express:
                // Guest accounts: a stored mobile wins; otherwise the bind-detail list decides the
                // message, and when that list is empty the bind buttons are offered instead.
                String boundInfo ="";
                if(!TextUtils.isEmpty(mobile)){ //先判断手机号码
                    boundInfo = "您已经绑定过手机号:"+mobile;
                }else { //判断第三方
                    //判断游戏中持有的key是否是 qq或者wx
                    List<String> bindDetails = CGDataControl.getChinaBindDetailList();
                    // Bound platform ids ("qq:<id>", "wx:<openid>"); with none bound, the bind
                    // buttons of the types the channel supports are shown instead.
                    if (bindDetails!=null&&bindDetails.size()>0){
                        // Every entry is checked and later matches overwrite earlier ones: for
                        // ["qq:1", "wx:2"] the WeChat message wins, and an entry matching neither
                        // leaves boundInfo as it was.
                        for(String socialType : bindDetails){
                            if (socialType.contains("qq:")){
                                boundInfo = "您已经绑定过qq";
                            }else if(socialType.contains("wx:")){
                                boundInfo = "您已经绑定过微信";
                            }
                        }

                    }else { //按sdk请求的列表显示绑定按钮
                        if (binds!=null&&binds.size()>0){
                            // Each supported type shows its own button, and entries other than
                            // mobile, wechat and qq are ignored; for ["mobile", "qq"] the phone
                            // and QQ buttons appear.
                            for (String bind : binds) {
                                switch (bind) {
                                    case "mobile":
                                        bindBtn.setText("绑定手机号");
                                        bindBtn.setVisibility(View.VISIBLE);
                                        break;
                                    case "wechat":
                                        bindWcBtn.setVisibility(View.VISIBLE);
                                        break;
                                    case "qq":
                                        bindQQBtn.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        }
                        //表示游客模式
                        mIsBind = true;
                    }
                }
                // The info row is hidden rather than shown blank when boundInfo is empty.
                if(!TextUtils.isEmpty(boundInfo)){
                    boundInfoField.setVisibility(View.VISIBLE);
                    boundInfoField.setText(boundInfo);
                }else{
                    boundInfoField.setVisibility(View.GONE);
                }
                changePasswordBtn.setVisibility(View.GONE);

                break;
            case WeChat:
                boundInfoField.setVisibility(View.VISIBLE);
                boundInfoField.setText(String.format("您的微信昵称：%s", session.getSnsName()));
                changePasswordBtn.setVisibility(View.GONE);

                // Neither branch runs when there is no mobile and the channel lacks phone login,
                // so the bind button stays hidden from the reset at the top.
                if (TextUtils.isEmpty(mobile) && hasMobileLogin) {
                    bindBtn.setText("关联手机号");
                    bindBtn.setVisibility(View.VISIBLE);
                    mIsBind = false;
                } else if (!TextUtils.isEmpty(mobile)) {
                    // The phone line is appended to the nickname text set just above, giving two
                    // lines.
                    String oldinfo = boundInfoField.getText().toString();
                    boundInfoField.setText(String.format("%s\n关联手机号：%s", oldinfo,mobile));
                    bindBtn.setVisibility(View.GONE);
                }
                break;
            case QQ:
                boundInfoField.setVisibility(View.VISIBLE);
                // QQ accounts show only the platform name taken from the account type, in
                // parentheses.
                boundInfoField.setText("("+accountType.getSocialPlatform() + ")");
                changePasswordBtn.setVisibility(View.GONE);

                if (TextUtils.isEmpty(mobile) && hasMobileLogin) {
                    bindBtn.setText("关联手机号");
                    bindBtn.setVisibility(View.VISIBLE);
                    mIsBind = false;
                }else if (!TextUtils.isEmpty(mobile)) {
                    String oldinfo = boundInfoField.getText().toString();
                    boundInfoField.setText(String.format("%s\n关联手机号:%s", oldinfo,mobile));
                    bindBtn.setVisibility(View.GONE);
                }
                break;
            case Email:
                boundInfoField.setVisibility(View.VISIBLE);
                boundInfoField.setText(String.format("您的邮箱：%s", session.getEmail()));
                // Email is the only type here whose password button can be visible, governed by
                // isEnableChangePassword.
                changePasswordBtn.setVisibility(CGAccountCN.getInstance().isEnableChangePassword() ? View.VISIBLE : View.GONE);
                break;
            case Mobile:
                // Mobile accounts show the number and no bind button, since all three bind buttons
                // were hidden at the top.
                boundInfoField.setText(String.format("您的手机号：%s", session.getMobile()));
                boundInfoField.setVisibility(View.VISIBLE);
                changePasswordBtn.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void windowFinish() {
    }
}
