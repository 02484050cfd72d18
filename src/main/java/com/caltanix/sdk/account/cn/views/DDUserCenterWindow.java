/*
 * Builds and drives the Chinese-region account center popup: the constructor inflates the
 * "dd_account_user_center_cn" layout, uses the annotated view fields and attaches click handlers
 * for logout, phone and social binding, the agreements, account removal and closing. reload() dims
 * the host activity, fills the rows through initData() from session and data-control lists, then
 * asks the server for account info and refreshes the removal entry from the answer. The mobile and
 * hasSocialStatus fields filled during initData() are read later, at click time, by the logout
 * dialog to choose its wording and which button actually logs out. Dismissing the window undoes
 * the dimming and keyboard mode that reload() set.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.DialogId;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.view.BindMobileDialog;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGRemovalAccountDialogUtils;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup window for the account center; the annotated fields are read right after the super
 * constructor returns, so they must hold their views by then.
 */
public class DDUserCenterWindow extends BaseWindow {

    /**
     * Entry that starts account deletion; shown only while no removal is in progress, in turn with
     * revoke_tv.
     */
    @ViewBindId(id = "account_remove_ll")
    private LinearLayout account_remove_ll;
    @ViewBindId(id = "line_remove")
    private View line_remove;
    /**
     * Entry to revoke a pending removal; showRemoveAccountView() shows it exactly when the removal
     * status is not Normal.
     */
    @ViewBindId(id = "revoke_tv")
    private TextView revoke_tv;

    /**
     * Public close button, made visible in the constructor; its handler also flushes queued
     * account jobs.
     */
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;
    @ViewBindId(id = "logout_tv")
    private TextView logout_tv;
    /**
     * "Bind phone" entry; initData() hides it once a phone number is shown in its place.
     */
    @ViewBindId(id = "bind_tv")
    private TextView bind_tv;
    @ViewBindId(id = "bind_info_ll")
    private LinearLayout bind_info_ll;
    @ViewBindId(id = "phone_tv")
    private TextView phone_tv;

    @ViewBindId(id = "bind_wx_tv")
    private TextView weChatBindTv;
    @ViewBindId(id = "bind_qq_tv")
    private TextView qqBindTv;
    @ViewBindId(id = "bind_tap_tv")
    private TextView tapTapBindTv;
    @ViewBindId(id = "bind_douyin_tv")
    private TextView douyinBindTv;
    /**
     * Alipay bind entry; initData() shows it only when Alipay is a supported type and the Alipay
     * app is installed.
     */
    @ViewBindId(id = "bind_alipay")
    private TextView alipayBind;


    /**
     * 隐私政策和用户服务协议
     */
    @ViewBindId(id = "user_server_pro_ll")
    private LinearLayout user_server_pro_ll;
    @ViewBindId(id = "privacy_pro_ll")
    private LinearLayout privacy_pro_ll;
    @ViewBindId(id = "player_phone_ll")
    private LinearLayout player_phone_ll;
    @ViewBindId(id = "player_wechat_ll")
    private LinearLayout player_wechat_ll;
    @ViewBindId(id = "player_qq_ll")
    private LinearLayout player_qq_ll;
    @ViewBindId(id = "player_tap_ll")
    private LinearLayout player_tap_ll;
    @ViewBindId(id = "player_douyin_ll")
    private LinearLayout player_douyin_ll;

    @ViewBindId(id = "player_code_tv")
    private TextView player_code_tv;

    /**
     * Row holding the player id, hidden when the account module asks for the uid layout to be
     * hidden.
     */
    @ViewBindId(id = "player_code_ll")
    private LinearLayout playerIdLayout;
    @ViewBindId(id = "player_phone_line")
    private View player_phone_line;
    @ViewBindId(id = "player_qq_line")
    private View player_qq_line;
    @ViewBindId(id = "player_tap_line")
    private View player_tap_line;
    @ViewBindId(id = "player_douyin_line")
    private View player_douyin_line;


    @ViewBindId(id = "qq_name_tv")
    private TextView qq_name_tv;
    @ViewBindId(id = "wechat_name_tv")
    private TextView wechat_name_tv;
    @ViewBindId(id = "tap_name_tv")
    private TextView tap_name_tv;
    @ViewBindId(id = "douyin_name_tv")
    private TextView douyin_name_tv;
    /**
     * Title and container of the third-party section; both are hidden when no social platform is
     * supported.
     */
    @ViewBindId(id = "third_party_bind_info_title")
    private TextView third_party_bind_info_title;
    @ViewBindId(id = "third_party_bind_info_ll")
    private LinearLayout third_party_bind_info_ll;
    @ViewBindId(id = "player_alipay_ll")
    private LinearLayout player_alipay_ll;
    @ViewBindId(id = "player_alipay_line")
    private View player_alipay_line;
    @ViewBindId(id = "alipay_name_tv")
    private TextView alipay_name_tv;

    /**
     * Phone number taken from the session in initData(); empty or null means no phone is bound.
     */
    private String mobile;
    /**
     * Set to true by setSocialVisibility() whenever the social_detail map names a known platform,
     * bound row visible or not.
     */
    private boolean hasSocialStatus;
    /**
     * Bind detail list from the data control, stored on each initData() call.
     */
    private List<String> platformids;

    /**
     * Inflates the layout from the current activity's base context and registers it under
     * WindowId.DDUserCenter; the view fields are used straight after.
     */
    public DDUserCenterWindow() {
        super(((LayoutInflater) ContextConstantUtils.getCurrentActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity().getBaseContext(), "dd_account_user_center_cn"), null), WindowId.DDUserCenter);
        mCloseBt.setVisibility(View.VISIBLE);

        // Sets the removal entries from the status known now; reload() repeats this after the
        // server answer arrives.
        showRemoveAccountView();

        if (CGAccountCN.getInstance().hideUidLayout()) {
            playerIdLayout.setVisibility(View.GONE);
        }

        if (CGAccountCN.getInstance().isEnableLogoutInUserCenter()){
            logout_tv.setVisibility(View.VISIBLE);
        }

        user_server_pro_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), CGAccountCN.ACCOUNT_USER_SERVER_PROTOCOL_URL);
            }
        });
        privacy_pro_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), CGAccountCN.ACCOUNT_USER_PRIVACY_PROTOCOL_URL);
            }
        });

        // Builds a fresh confirm dialog on every tap, so its text reflects the bind state as of
        // the last initData().
        logout_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View loginOutDialog = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_login_out_dialog"), null);

                TextView whiteButton = loginOutDialog.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "withe_button"));
                TextView greenButton = loginOutDialog.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "green_button"));
                TextView warning_tx = loginOutDialog.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "warning_tx"));
                String title;
                // mobile 有值 或者有社交账号认为绑定了
                if (!TextUtils.isEmpty(mobile) || hasSocialStatus){
                    whiteButton.setText("取消");
                    greenButton.setText("退出登录");
                    title = "当前账户已绑定手机号或其他账号，<br>退出登录后当前游戏进度将被保存。";
                }else {
                    whiteButton.setText("退出登录");
                    greenButton.setText("取消");
                    title = "<font color=#e64340>当前账户未绑定手机号或其他账号，<br>退出登录后当前游戏进度有可能丢失。</font>";
                }

                warning_tx.setText(Html.fromHtml(title));

                final Dialog dialog = DialogUtil.buildNoNavigationDialog(ContextConstantUtils.getCurrentActivity(), loginOutDialog);
                dialog.show();

                // Passes true only in the unbound case, where white is the logout button; mobile
                // and hasSocialStatus are read again at click time.
                whiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        logOutTipClick(TextUtils.isEmpty(mobile) && !hasSocialStatus);
                    }
                });
                // Passes true only in the bound case, where green is the logout button, so the
                // cancel button in each layout passes false and does nothing.
                greenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        logOutTipClick(!TextUtils.isEmpty(mobile) || hasSocialStatus);
                    }
                });
            }
        });

        bind_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Full-screen styled dialog, centred and wrapped to content; registering it as
                // DialogId.BindPhone lets WindowManagerCN reach it later.
                BindMobileDialog dialog = new BindMobileDialog(ContextConstantUtils.getCurrentActivity(), ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "dd_dialog_fullscreen"));

                dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(ContextConstantUtils.getCurrentActivity(), "popwin_anim"));
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.show();
                WindowManagerCN.getInstance().addDialog(DialogId.BindPhone, dialog);
            }
        });

        // Each social bind button checks the verifiable list first; a platform that is shown but
        // not configured gets a toast instead of a bind call.
        weChatBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSocialAvailable(CGAccountType.WeChat)) {
                    CGAccountCN.getInstance().bind(CGAccountType.WeChat);
                } else {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                }
            }
        });

        qqBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSocialAvailable(CGAccountType.QQ)) {
                    CGAccountCN.getInstance().bind(CGAccountType.QQ);
                } else {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                }
            }
        });

        tapTapBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSocialAvailable(CGAccountType.TapTap)) {
                    CGAccountCN.getInstance().bind(CGAccountType.TapTap);
                } else {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                }
            }
        });

        douyinBindTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSocialAvailable(CGAccountType.DouYin)) {
                    CGAccountCN.getInstance().bind(CGAccountType.DouYin);
                } else {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                }
            }
        });

        alipayBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSocialAvailable(CGAccountType.Alipay)) {
                    CGAccountCN.getInstance().bind(CGAccountType.Alipay);
                } else {
                    WindowManagerCN.getInstance().toastMessage("绑定异常，缺少配置参数");
                }
            }
        });

        // Runs queued account jobs and reports the close before dismiss(), which then fires the
        // dismiss listener below.
        mCloseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGAccountCN.getInstance().runJobsInQueue();
                CGAccountCN.getInstance().onCloseUserCenter();
                dismiss();
            }
        });
        // Undoes reload(): restores full opacity and switches the soft input back to adjust-resize
        // for any way the window is dismissed.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                params.alpha = 1.0f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(params);
                ContextConstantUtils.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        account_remove_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored status defaults to 0; only the value 2 blocks deletion with the waiting
                // toast.
                int verify_idcard_status = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "verify_idcard_status",0);
                if(2 == verify_idcard_status){
                    WindowManagerCN.getInstance().toastMessage("需等待实名认证核验成功后才可注销账户");
                    return;
                }
                // A hook set on the removal manager replaces the built-in continue-deletion
                // window.
                if (CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction != null){
                    CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction.onClickUserCenterDeleteAction();
                }else {
                    WindowManagerCN.getInstance().showContinueDeleteAccountWindow();
                }
            }
        });

        revoke_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the revoke view with true.
                CGRemovalAccountDialogUtils.showRevokeAccountView(true);
            }
        });

    }


    /**
     * Does nothing when false, which is the cancel path of the logout dialog; on true it reports
     * the center closed before logging out.
     */
    private void logOutTipClick(boolean isLogOut) {
        if (isLogOut) {
            CGAccountCN.getInstance().onCloseUserCenter();
            CGAccountCN.getInstance().logout();
        }
    }

    /**
     * Both checks must pass: deletion enabled on the account module and a non-null config asking
     * for the entry; a missing config hides it.
     */
    private boolean shouldShowDeleteAccountEntry(){
        if (!CGAccountCN.getInstance().enableAccountDeletion ){
            return false;
        }
        CGSUserCenterConfig config = CGRemoveAccountManager.getInstance().getConfig();
        if (config != null && config.showDeleteAccountEntry){
            return true;
        }
        return false;
    }

    /**
     * Shows exactly one of deletion (with its divider) or revoke when the entry is allowed, and
     * neither otherwise.
     */
    private void showRemoveAccountView(){
        if(shouldShowDeleteAccountEntry()){
            // 未申请进入注销流程或者已撤销
            boolean isDeleting = !CGAccountRemoveGeneralStatus.Normal.equals(CGRemoveAccountManager.removeStatusCodeGeneral);
            line_remove.setVisibility(isDeleting ?  View.GONE : View.VISIBLE);
            account_remove_ll.setVisibility(isDeleting ?  View.GONE : View.VISIBLE);
            revoke_tv.setVisibility(isDeleting ? View.VISIBLE : View.GONE);
        }else {
            // 不显示注销入口和撤销入口
            account_remove_ll.setVisibility(View.GONE);
            line_remove.setVisibility(View.GONE);
            revoke_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every row from current session data; called from reload(), so each reopening reflects
     * new bindings.
     */
    private void initData() {
        CGSessionCN currentSession = CGSessionCN.getInstance();
        List<String> supportBindSocialTypeList = CGDataControl.getSocialTypeList();
        platformids = CGDataControl.getChinaBindDetailList();
        mobile = currentSession.getMobile();

        // Supported types are matched by lowercase enum names, for example CGAccountType.Mobile
        // gives "mobile".
        if (supportBindSocialTypeList.contains(CGAccountType.Mobile.name().toLowerCase())) {
            player_phone_ll.setVisibility(View.VISIBLE);
            player_phone_line.setVisibility(View.VISIBLE);
        } else {
            player_phone_ll.setVisibility(View.GONE);
            player_phone_line.setVisibility(View.GONE);
        }
        // Shows an empty string rather than passing a missing fpid to the view.
        player_code_tv.setText(TextUtils.isEmpty(currentSession.getFpid()) ? "" : currentSession.getFpid());
        // The phone replaces the bind button only when the phone row is enabled and a number
        // exists; otherwise bind_tv keeps its layout visibility.
        if (player_phone_ll.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mobile)) {
            String phoneTextTx = mobile;
            // Only 11-character numbers go through maskPhoneNumber. Any other length is shown as
            // stored.
            if (mobile.length() == 11) {
                phoneTextTx = StringUtils.maskPhoneNumber(mobile);
            }
            phone_tv.setText(phoneTextTx);
            phone_tv.setVisibility(View.VISIBLE);
            bind_tv.setVisibility(View.GONE);
            setBoldText(phone_tv, CGAccountType.Mobile);
        }

        // Acts as a flag: set to 1 when any social platform is supported, deciding whether the
        // third-party section is shown.
        int isVisible = 0;

        // WeChat has no separate divider line, unlike the other platforms.
        if (supportBindSocialTypeList.contains(CGAccountType.WeChat.name().toLowerCase())) {
            player_wechat_ll.setVisibility(View.VISIBLE);
            isVisible = 1;
        } else {
            player_wechat_ll.setVisibility(View.GONE);
        }

        if (supportBindSocialTypeList.contains(CGAccountType.QQ.name().toLowerCase())) {
            player_qq_ll.setVisibility(View.VISIBLE);
            player_qq_line.setVisibility(View.VISIBLE);
            isVisible = 1;
        } else {
            player_qq_ll.setVisibility(View.GONE);
            player_qq_line.setVisibility(View.GONE);
        }

        if (supportBindSocialTypeList.contains(CGAccountType.TapTap.name().toLowerCase())) {
            player_tap_ll.setVisibility(View.VISIBLE);
            player_tap_line.setVisibility(View.VISIBLE);
            isVisible = 1;
        } else {
            player_tap_ll.setVisibility(View.GONE);
            player_tap_line.setVisibility(View.GONE);
        }

        if (supportBindSocialTypeList.contains(CGAccountType.DouYin.name().toLowerCase())) {
            player_douyin_ll.setVisibility(View.VISIBLE);
            player_douyin_line.setVisibility(View.VISIBLE);
            isVisible = 1;
        } else {
            player_douyin_ll.setVisibility(View.GONE);
            player_douyin_line.setVisibility(View.GONE);
        }
        // A supported Alipay still counts for the section even when the app is not installed; in
        // that case the bind button keeps its layout visibility.
        if (supportBindSocialTypeList.contains(CGAccountType.Alipay.name().toLowerCase())) {
            // Package name of the Alipay app; the bind button needs it installed.
            if (SystemUtil.isAppInstall("com.eg.android.AlipayGphone")) {
                alipayBind.setVisibility(View.VISIBLE);
                player_alipay_line.setVisibility(View.GONE);
            }
            isVisible = 1;
        } else {
            player_alipay_ll.setVisibility(View.GONE);
            player_alipay_line.setVisibility(View.GONE);
            alipayBind.setVisibility(View.GONE);
        }
        if (isVisible == 0) {
            third_party_bind_info_title.setVisibility(View.GONE);
            third_party_bind_info_ll.setVisibility(View.GONE);
        } else {
            third_party_bind_info_title.setVisibility(View.VISIBLE);
            third_party_bind_info_ll.setVisibility(View.VISIBLE);
        }

        // Map from platform key to bound-account JSON kept in the shared key-value store; null
        // means nothing to show.
        HashMap<String, JSONObject> socialStatus = (HashMap<String, JSONObject>) ContextConstantUtils.getNormalKV("social_detail");

        if (socialStatus != null) {
            // Keys are compared with each type's social platform string, and keys matching none
            // are ignored.
            for (String accountType : socialStatus.keySet()) {
                if (accountType.equals(CGAccountType.QQ.getSocialPlatform())) {
                    setSocialVisibility(player_qq_ll, CGAccountType.QQ, qq_name_tv, qqBindTv, socialStatus);
                } else if (accountType.equals(CGAccountType.TapTap.getSocialPlatform())) {
                    setSocialVisibility(player_tap_ll, CGAccountType.TapTap, tap_name_tv, tapTapBindTv, socialStatus);
                } else if (accountType.equals(CGAccountType.WeChat.getSocialPlatform())) {
                    setSocialVisibility(player_wechat_ll, CGAccountType.WeChat, wechat_name_tv, weChatBindTv, socialStatus);
                } else if (accountType.equals(CGAccountType.DouYin.getSocialPlatform())) {
                    setSocialVisibility(player_douyin_ll, CGAccountType.DouYin, douyin_name_tv, douyinBindTv, socialStatus);
                } else if (accountType.equals(CGAccountType.Alipay.getSocialPlatform())) {
                    // Alipay's row and line are forced visible here, so a bound Alipay account
                    // shows even when the row was not enabled above.
                    player_alipay_ll.setVisibility(View.VISIBLE);
                    player_alipay_line.setVisibility(View.VISIBLE);
                    setSocialVisibility(player_alipay_ll, CGAccountType.Alipay, alipay_name_tv, alipayBind, socialStatus);
                }
            }
        }
    }

    /**
     * Swaps the bind button for the bound name only when the row is visible; the flag is set
     * either way, so the logout dialog counts the binding.
     */
    private void setSocialVisibility(LinearLayout player_type_ll, CGAccountType typeEnum, TextView player_type_tv, TextView bindTv, HashMap<String, JSONObject> socialStatus) {
        hasSocialStatus = true;
        if (player_type_ll.getVisibility() == View.VISIBLE) {
            String name = getSocialName(typeEnum, socialStatus);
            player_type_tv.setText(name);
            player_type_tv.setVisibility(View.VISIBLE);
            bindTv.setVisibility(View.GONE);
            // 设置粗体
            setBoldText(player_type_tv, typeEnum);
        }
    }

    /**
     * Marks the row of the type used for the current login in bold and resets the others, since
     * these views keep their state across reloads.
     */
    private void setBoldText(TextView tv, CGAccountType account) {
        if (account.equals(CGSessionCN.getInstance().getAccountType())) {
            tv.setTypeface(null, Typeface.BOLD);
        }else {
            tv.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Dims the activity to 40% opacity and uses pan mode while the window is shown, then refreshes
     * rows before the async account request.
     */
    @Override
    public void reload() {
        WindowManager.LayoutParams params = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        params.alpha = 0.4f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(params);
        ContextConstantUtils.getCurrentActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initData();
        CGAccountCN.getInstance().getAccountInfo(new CGAccountCN.CommonCallBack() {
            @Override
            public void commonCallBack(JSONObject resultJson, CGError cgError) {
                // On error the removal entries keep the state set from the cached status.
                if(cgError==null){
                    // Stores the server's removal status first, since showRemoveAccountView()
                    // reads it from the manager.
                    CGRemoveAccountManager.getInstance().setCNAccountRemovalStatus(resultJson);
                    showRemoveAccountView();
                }
            }
        });
    }

    @Override
    public void windowFinish() {
    }

    /**
     * Empty or literal "null" gives only the suffix; longer than 5 chars keeps 4, e.g. "abcdefg"
     * gives "abcd...(已绑定)", while "abcde" gives "abcde(已绑定)".
     */
    public static String truncateString(String s) {
        if (TextUtils.isEmpty(s) || "null".equals(s)) {
            return "(已绑定)";
        }
        if (s.length() > 5)
            return s.substring(0, 4) + "...(已绑定)";
        else
            return s + "(已绑定)";
    }


    /**
     * Reads nick_name for the type's platform key; a missing key makes org.json's getString throw,
     * which leads to the fallback below.
     */
    private String getSocialName(CGAccountType typeEnum, HashMap<String, JSONObject> socialStatus) {
        String accountType = typeEnum.getSocialPlatform();
        String name = "";

        JSONObject accountObject = socialStatus.get(accountType);
        CGSessionCN currentSession = CGSessionCN.getInstance();
        try {
            if (accountObject != null) {
                name = accountObject.getString("nick_name");
            }
        } catch (JSONException e) {
            // 解析错误
            e.printStackTrace();
            name = null;
        }
        // Falls back to the session's sns name only for the type used to log in; other types
        // without a name show just the bound suffix.
        if ((TextUtils.isEmpty(name) || "null".equals(name)) && typeEnum.equals(currentSession.getAccountType())) {
            name = currentSession.getSnsName();
        }
        name = truncateString(name);
        return name;
    }

    /**
     * Matches by lowercase enum name, e.g. DouYin checks for "douyin" in the verifiable list.
     */
    private boolean checkSocialAvailable(CGAccountType type) {
        return CGDataControl.getVerifiableSocialTypeList().contains(type.name().toLowerCase());
    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public String getWindowType() {
        return "DDUserCenterWindow";
    }
}
