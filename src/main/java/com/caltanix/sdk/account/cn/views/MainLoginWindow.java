/*
 * Builds and runs a login popup that offers phone-plus-SMS-code login and a row of third-party
 * login buttons built from the server's social type lists. The constructor dims the host activity
 * window and maps the social and recommend type names to CGAccountType lists. It then lays out the
 * provider row through initOthersLoginUI, addItem and the two item view builders, and wires every
 * listener. The shared fields hasSent, mCountdown and isChecked are read by checkButtonState to
 * style both buttons, and the countdown Handler reposts itself every second once a code has been
 * sent. Each login attempt reports BI events through WindowManagerCN and hands the actual login to
 * CGAccountCN.
 */
package com.caltanix.sdk.account.cn.views;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.ViewAnnotation.ViewBindId;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.account.cn.Utils.DDErrorCode;
import com.caltanix.sdk.account.cn.Utils.DialogUtil;
import com.caltanix.sdk.account.cn.Utils.SoftKeyBoardListener;
import com.caltanix.sdk.account.cn.view.ClearEditText;
import com.caltanix.sdk.account.cn.view.PhoneEditText;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.view.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainLoginWindow extends BaseWindow {
    private static final String LOG_TAG = "MainLoginWindow";

    /**
     * With more than SOCIAL_TYPES_THRESHOLD providers, the first row shows items 0 to 3 and puts
     * the more button in slot 4. For example, 7 providers show 4 icons plus more, and tapping more
     * appends items 4 to 6.
     */
    private static final int MORE_BUTTON_INDEX = 4;
    private static final int SOCIAL_TYPES_THRESHOLD = 5;
    /**
     * Design-unit sizes, scaled by UIUtils.getScaleViewPixels in addItem. They make up the default
     * small-icon row and are also used for the items appended by the more button.
     */
    private static final int DEFAULT_ITEM_SIZE = 66;
    private static final int DEFAULT_SPACE_WIDTH = 50;

    /**
     * Drawable name templates filled with the lowercased provider name or "more". For example,
     * WeChat with the small template gives dd__account_wechat_button, and "more" gives
     * dd__account_more_button, the exact name the click handler compares against.
     */
    private static final String LARGE_LOGIN3_BUTTON_XML_TEMPLATE = "dd__account_%s_login_3_button";
    private static final String LARGE_LOGIN4_BUTTON_XML_TEMPLATE= "dd__account_%s_login_4_button";
    private static final String SMALL_LOGIN_BUTTON_XML_TEMPLATE = "dd__account_%s_button";

    /**
     * Filled in server list order, so this order is the on-screen order; its size selects the row
     * Config and the range the more button expands.
     */
    private List<CGAccountType> defaultAccountTypes; // 默认展示的第三方登录方式列表

    @ViewBindId(id="dd_get_verify")
    private Button verCodeBtn;
    @ViewBindId(id = "app_logo")
    private ImageView logo;
    @ViewBindId(id = "app_login_logo")
    private ImageView app_login_logo;
    @ViewBindId(id = "user_pro")
    private TextView user_pro_tv;
    @ViewBindId(id = "privacy_pro")
    private TextView privacy_pro_tv;
    @ViewBindId(id = "dd_account_sms_large_login_button")
    private TextView smsLoginBtn;
    @ViewBindId(id = "com_funplus_sdk_account_close_button")
    public ImageButton mCloseBt;
    @ViewBindId(id = "dd_enter_phone_ll")
    private LinearLayout dd_enter_phone_ll;
    @ViewBindId(id = "checked_iv")
    private ImageView checked_iv;
    @ViewBindId(id = "others_login_ll")
    private LinearLayout others_login_ll;
    @ViewBindId(id = "dd_enter_phone_et")
    private PhoneEditText phoneField;
    @ViewBindId(id = "code_et")
    private ClearEditText verifyCode;
    @ViewBindId(id = "other_scroll")
    private HorizontalScrollView other_scroll;
    @ViewBindId(id = "dd_checked_iv_ll")
    private LinearLayout dd_checked_iv_ll;
    @ViewBindId(id = "dd_code_et_ll")
    private LinearLayout dd_code_et_ll;

    /**
     * Set only after a successful SMS send and never cleared here. It gates SMS login and switches
     * the code button label to the re-obtain text.
     */
    private boolean hasSent;

    /**
     * Message code posted to mhandler; the callback never reads message.what, so it only has to be
     * the same constant at every post.
     */
    private static int VERIFY_CODE = 0;
    /**
     * mCountdown equal to TIMEOUT means no countdown is running, and checkButtonState only touches
     * the code button in that state.
     */
    private static int TIMEOUT = 60;
    private int mCountdown = TIMEOUT;
    /**
     * Agreement checkbox state, toggled by checked_iv and forced to true in version signature
     * mode; every login path checks it through checkAgreement.
     */
    private boolean isChecked;
    /**
     * Read once in the constructor and used only for the guest warning dialog text.
     */
    private JSONObject moduleConfig;

    /**
     * Maps the number of shown providers (1 to 4) to a row layout; any other count falls back to
     * getDefaultConfig.
     */
    private Map<Integer, Config> sizeConfigMap = new HashMap<>();

    /**
     * Each message ticks the countdown once and reposts itself after 1000 ms. Starting at 60, the
     * button shows 59 down to 0, and the tick after 0 resets mCountdown to 60 and lets
     * checkButtonState re-enable the button, so one cycle lasts about 61 seconds.
     */
    private Handler mhandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (mCountdown > 0) {
                mCountdown--;
                verCodeBtn.setText(String.format(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(), "dd_count_down"), mCountdown));
                verCodeBtn.setEnabled(false);
                verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(), "dd_account_common_input_hint_textcolor")));
                mhandler.sendEmptyMessageDelayed(VERIFY_CODE, 1000);
            } else {
                // The reset must come before checkButtonState, because that method only updates
                // the code button when mCountdown equals TIMEOUT.
                mCountdown = TIMEOUT;
                checkButtonState();
            }
            // Returning false also passes the message to the Handler's own handleMessage, which
            // does nothing for a plain Handler.
            return false;
        }
    });

    /**
     * Only decides which rendered items show the recommend badge; a type listed here but absent
     * from defaultAccountTypes shows nothing.
     */
    private List<CGAccountType> recommendTypes;

    public MainLoginWindow() {
        // The activity window behind the popup is dimmed to alpha 0.4. The dismiss listener
        // restores 1.0, and onReShow dims it again.
        super(LayoutInflater.from(ContextConstantUtils.getCurrentActivity().getBaseContext()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_account_main_login"), null), WindowId.MainLogin);
        WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        lp.alpha = 0.4f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);

        // Must run before initOthersLoginUI, which looks up sizeConfigMap by provider count.
        setConfigBySize();
        if (!CGAccountCN.enableShowLogo) {
            logo.setVisibility(View.GONE);
            app_login_logo.setVisibility(View.VISIBLE);
        } else {
            app_login_logo.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
        }
        // The close button is only ever made visible here; when the flag is off it keeps the
        // visibility the layout gives it.
        if (CGAccountCN.enableShowClose) {
            mCloseBt.setVisibility(View.VISIBLE);
        }
        moduleConfig = CGAccount.getInstance().getModuleConfig();
        defaultAccountTypes = new ArrayList<>();
        // Unknown names are skipped and a repeated name adds the type twice. Alipay is added only
        // when its package is installed, so the row can be shorter than the server list.
        List<String> socialTypeList = CGDataControl.getSocialTypeList();
        if (socialTypeList != null && socialTypeList.size() > 0) {
            for (String socialType : socialTypeList) {
                switch (socialType) {
                    case "qq":
                        defaultAccountTypes.add(CGAccountType.QQ);
                        break;

                    case "wechat":
                        defaultAccountTypes.add(CGAccountType.WeChat);
                        break;

                    case "taptap":
                        defaultAccountTypes.add(CGAccountType.TapTap);
                        break;
                    case "douyin":
                        defaultAccountTypes.add(CGAccountType.DouYin);
                        break;

                    case "guest":
                        defaultAccountTypes.add(CGAccountType.Express);
                        break;

                    case "email":
                        defaultAccountTypes.add(CGAccountType.Email);
                        break;
                    case "alipay":
                        if (SystemUtil.isAppInstall("com.eg.android.AlipayGphone")) {
                            defaultAccountTypes.add(CGAccountType.Alipay);
                        }
                        break;
                    default:

                        break;
                }
            }
        }
        // Same name mapping as above, including the install check for Alipay, but the result only
        // controls badge visibility.
        recommendTypes = new ArrayList<>();
        List<String> recommendList = CGDataControl.getRecommendList();
        if (recommendList != null && recommendList.size() > 0) {
            for (String socialType : recommendList) {
                switch (socialType) {
                    case "qq":
                        recommendTypes.add(CGAccountType.QQ);
                        break;

                    case "wechat":
                        recommendTypes.add(CGAccountType.WeChat);
                        break;

                    case "taptap":
                        recommendTypes.add(CGAccountType.TapTap);
                        break;
                    case "douyin":
                        recommendTypes.add(CGAccountType.DouYin);
                        break;

                    case "guest":
                        recommendTypes.add(CGAccountType.Express);
                        break;

                    case "email":
                        recommendTypes.add(CGAccountType.Email);
                        break;
                    case "alipay":
                        if (SystemUtil.isAppInstall("com.eg.android.AlipayGphone")) {
                            recommendTypes.add(CGAccountType.Alipay);
                        }
                        break;
                    default:

                        break;
                }
            }
        }

        // Runs after both lists are filled, since item views consult recommendTypes while they are
        // built.
        initOthersLoginUI();

        // Validates the phone in three steps (empty, not 11 digits, fails the configured mobile
        // pattern) and toasts the DDErrorCode message for the first failure. Only a valid number
        // sends the code request.
        verCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneField.getPhone();
                if (phone.isEmpty()) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(2200));
                    return;
                }
                if (phone.length() != 11) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
                if (DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone)) {
                    showLoadingDialog();
                    // The loading dialog is dismissed in both callbacks. On success, the button is
                    // disabled, hasSent is set and the first countdown message is posted. On
                    // failure, only the error is toasted, so the user can retry at once.
                    CGMobileLoginCN.sendSignCode(phone, "4", "", new CGMobileLoginCN.DDPhoneSmsCallback() {
                        @Override
                        public void onSuccess() {
                            dismissLoadingDialog();
                            verCodeBtn.setEnabled(false);
                            hasSent = true;
                            mhandler.sendEmptyMessage(VERIFY_CODE);
                            WindowManagerCN.getInstance().toastMessage(String.format("验证码已发送"));
                        }

                        @Override
                        public void onFail(String errorMsg) {
                            dismissLoadingDialog();
                            WindowManagerCN.getInstance().toastMessage(errorMsg);
                        }
                    });
                } else {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    return;
                }
            }
        });

        // Flips the radio image and isChecked together, then refreshes the buttons because
        // isChecked feeds the SMS login button's look.
        checked_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChecked) {
                    checked_iv.setImageResource(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "login_btn_radio_unchecked"));
                } else {
                    checked_iv.setImageResource(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "login_btn_radio_checked"));
                }
                isChecked = !isChecked;
                checkButtonState();
            }
        });

        user_pro_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), CGAccountCN.ACCOUNT_USER_SERVER_PROTOCOL_URL);
            }
        });

        privacy_pro_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.showWebViewDialog(ContextConstantUtils.getCurrentActivity(), CGAccountCN.ACCOUNT_USER_PRIVACY_PROTOCOL_URL);
            }
        });

        // Reports login_try with the mobile mode before validating. It then checks in order and
        // reports login_fail with the first failing check: 10001 empty phone, 10002 bad number,
        // 10003 no code sent yet, 10004 empty code, 10005 code not 4 characters, 10006 agreement
        // not accepted.
        smsLoginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject params = new JSONObject();
                try {
                    params.put("mode", LoginTypeBiMode.Mobile.getMode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                WindowManagerCN.getInstance().reportBI("login_try", params);

                String phone = phoneField.getPhone();
                String code = verifyCode.getText().toString();
                if (phone.isEmpty()) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(2200));
                    traceLoginFail(CGAccountType.Mobile, "10001");
                    return;
                }
                if (phone.length() != 11 || !DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone)) {
                    WindowManagerCN.getInstance().toastMessage(DDErrorCode.inquiryErrorMSG(-100));
                    traceLoginFail(CGAccountType.Mobile, "10002");
                    return;
                }
                if (!hasSent) {
                    WindowManagerCN.getInstance().toastMessage("请先获取验证码");
                    traceLoginFail(CGAccountType.Mobile, "10003");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    WindowManagerCN.getInstance().toastMessage("请输入短信验证码");
                    traceLoginFail(CGAccountType.Mobile, "10004");
                    return;
                }
                if (code.length() != 4) {
                    WindowManagerCN.getInstance().toastMessage("验证码不正确");
                    traceLoginFail(CGAccountType.Mobile, "10005");
                    return;
                }
                if (!checkAgreement()){
                    traceLoginFail(CGAccountType.Mobile, "10006");
                    return;
                }
                // The loading dialog is not dismissed in this handler; the click only hands the
                // phone, the code and the isLogin flag to CGAccountCN.login.
                showLoadingDialog();
                Map<String, String> info = new HashMap<>();
                info.put("phone", phone);
                info.put("code", code);
                info.put("isLogin", "1");
                CGAccountCN.getInstance().login(CGAccountType.Mobile, info);
            }
        });

        // Both text watchers re-run checkButtonState, so the login button background and the code
        // button color follow every edit.
        verifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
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
            public void afterTextChanged(Editable s) {
                checkButtonState();
            }
        });
        // When the soft keyboard hides, whichever input still holds focus gives it up.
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

        // Undoes the dim applied in the constructor once the popup is dismissed.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
                lp.alpha = 1.0f;
                ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);
            }
        });
        // Reports the page view once per construction, with empty params.
        JSONObject params = new JSONObject();
        WindowManagerCN.getInstance().reportBI("login_page_show", params);
        // Called last so that its hidden views and forced isChecked override the setup above.
        setVersionSignatureView();
    }

    /**
     * 功能：专门给版署审核用的主页面
     */
    public void setVersionSignatureView() {
        // Hides the whole phone login area and marks the agreement as accepted. Otherwise
        // checkAgreement would block every remaining social login, since the checkbox is hidden.
        if (ContextConstantUtils.IS_VERSION_SIGNATURE) {
            dd_enter_phone_ll.setVisibility(View.GONE);
            dd_code_et_ll.setVisibility(View.GONE);
            dd_checked_iv_ll.setVisibility(View.GONE);
            smsLoginBtn.setVisibility(View.GONE);
            isChecked = true;
        }
    }

    /**
     * Toasts a prompt and returns false while the agreement is unchecked. Callers return right
     * after, and all of them except the email path also report login_fail with 10006.
     */
    private boolean checkAgreement() {
        if (!isChecked) {
            WindowManagerCN.getInstance().toastMessage("请阅读并同意相关政策条款");
            return false;
        }
        return true;
    }

    /**
     * Matches by the lowercased enum name; for example, DouYin must appear as douyin in the
     * verifiable list. A missing entry makes the click toast instead of logging in.
     */
    private boolean checkSocialAvailable(CGAccountType cgAccountType) {
        return CGDataControl.getVerifiableSocialTypeList().contains(cgAccountType.name().toLowerCase());
    }

    /**
     * The SMS login button gets the normal background only when the phone is 11 digits and matches
     * the pattern, the code has 4 characters and the agreement is checked; otherwise it gets the
     * grey one. It stays clickable either way, since its click handler repeats these checks.
     */
    private void checkButtonState() {
        String phone = phoneField.getPhone();
        String code = verifyCode.getText().toString();
        if (!TextUtils.isEmpty(phone) && phone.length() == 11 && DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone) && !TextUtils.isEmpty(code)
                && code.length() == 4 && isChecked) {
            smsLoginBtn.setBackground(ContextConstantUtils.getCurrentActivity().getResources().getDrawable(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "dd__account_confirm_normal_button")));
        } else {
            smsLoginBtn.setBackground(ContextConstantUtils.getCurrentActivity().getResources().getDrawable(ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "dd__account_confirm_grey_button")));
        }
        // The code button is changed only when no countdown is running. It is enabled in both
        // branches: a valid phone gives green text and anything else the hint color. The label
        // reads re-obtain once a code has been sent.
        if (!TextUtils.isEmpty(phone) && phone.length() == 11 && DeviceUtils.isChinaPhoneLegal(CGAccountCN.getInstance().getMobilePattern(), phone) && mCountdown == TIMEOUT) {
            if(hasSent){
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_obtain_ver_code"));
            }
            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(), "dd_account_common_text_green")));
        } else if (mCountdown == TIMEOUT) {
            if(hasSent){
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_repeat_obtain_ver_code"));
            } else {
                verCodeBtn.setText(ResourceUtils.getString(ContextConstantUtils.getCurrentActivity(),"dd_obtain_ver_code"));
            }
            verCodeBtn.setEnabled(true);
            verCodeBtn.setTextColor(ContextConstantUtils.getCurrentActivity().getResources().getColor(ResourceUtils.getColorId(ContextConstantUtils.getCurrentActivity(), "dd_account_common_input_hint_textcolor")));
        }
    }

    /**
     * 功能：初始化默认的第三方登录界面
     */
    private void initOthersLoginUI() {
        // Clearing first lets the row be rebuilt without leaving old children behind.
        others_login_ll.removeAllViews();
        final int size = defaultAccountTypes.size();
        if (size == 0) {
            return;
        }
        // Counts 1 to 4 use a tuned config, so 1, 2 or 3 providers get large buttons. Five or more
        // providers fall back to small 66-unit icons.
        Config config = sizeConfigMap.get(size);
        if (config == null) {
            config = getDefaultConfig();
        }
        for (int i = 0; i < defaultAccountTypes.size(); i++) {
            final CGAccountType type = defaultAccountTypes.get(i);
            // Only the last item omits its trailing spacer, so n items produce n-1 spacers.
            boolean needSpace = !(size == 1 || (i == size - 1));
            // With more than five providers the loop stops at index 4 and adds the more button
            // instead, with a null type and no spacer. That leaves 4 icons, 4 spacers and the more
            // button: nine children, the count the more click handler checks.
            if (i == MORE_BUTTON_INDEX && size > SOCIAL_TYPES_THRESHOLD) {
                addItem(null, config.showLarge, false, config.itemWidth, config.itemHeight, config.margin, config.spaceWidth);
                break;
            }
            addItem(type, config.showLarge, needSpace, config.itemWidth, config.itemHeight, config.margin, config.spaceWidth);
        }
    }

    private void addItem(CGAccountType accountType, boolean large, boolean needSpace, int itemWidth, int itemHeight, int margin, int spaceWidth) {
        // Callers pass design units, and they are scaled here, so values must never be scaled
        // before calling.
        itemWidth = UIUtils.getScaleViewPixels(itemWidth);
        itemHeight = UIUtils.getScaleViewPixels(itemHeight);
        margin = UIUtils.getScaleViewPixels(margin);
        spaceWidth = UIUtils.getScaleViewPixels(spaceWidth);
        View socialItem;
        String socialType;
        if (accountType != null) {
            socialType = accountType.name().toLowerCase();
        } else {
            socialType = "more";
        }
        if (large) {
            // The large template depends on the total provider count: 1 or 2 providers use the
            // login_3 drawable and 3 use login_4. Counts of 4 or more never reach this branch,
            // since their configs are small.
            int iconId = defaultAccountTypes.size() > 2
                    ? ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), String.format(LARGE_LOGIN4_BUTTON_XML_TEMPLATE, socialType))
                    : ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), String.format(LARGE_LOGIN3_BUTTON_XML_TEMPLATE, socialType));
            socialItem = getLargeItemView(accountType, itemWidth, itemHeight, iconId);
        } else {
            int iconId = ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), String.format(SMALL_LOGIN_BUTTON_XML_TEMPLATE, socialType));
            socialItem = getSmallItemView(accountType, iconId, itemWidth, itemHeight);
        }
        // Padding is reset on every call with this item's margin; for example, two providers get
        // 36 units on each side. Items appended by the more button set it back to 0.
        others_login_ll.setPadding(margin, 0, margin, 0);
        others_login_ll.addView(socialItem);
        if (needSpace) {
            View splitView = new View(ContextConstantUtils.getCurrentActivity());
            // The spacer is spaceWidth wide and 1 pixel high; only its width matters in the
            // horizontal row.
            splitView.setLayoutParams(new LinearLayout.LayoutParams(spaceWidth, 1));
            others_login_ll.addView(splitView);
        }
        others_login_ll.requestLayout();
    }

    /**
     * 获取大尺寸的登录项视图
     */
    private View getLargeItemView(CGAccountType accountType, int itemWidth, int itemHeight, int iconId) {
        // The provider drawable becomes the background of the inner text view, sized to the scaled
        // item size with a 24-unit top margin. That inner view, not the inflated root, receives
        // the click listener.
        Drawable drawable = ContextConstantUtils.getCurrentActivity().getResources().getDrawable(iconId);
        View itemView = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_account_other_login_large"), null);
        TextView item = itemView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "login_text_tv"));
        item.setBackground(drawable);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        layoutParams.topMargin = UIUtils.getScaleViewPixels(24);
        item.setLayoutParams(layoutParams);
        setClickListeners(accountType, iconId, item);

        ImageView recommendImage = itemView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "recommend_iv"));
        // The badge params are edited in place without calling setLayoutParams. The view is not
        // yet attached, so the 105 by 28 size applies on its first layout.
        FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams) recommendImage.getLayoutParams();
        imgParams.width = UIUtils.getScaleViewPixels(105);
        imgParams.height = UIUtils.getScaleViewPixels(28);
        recommendImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The null check covers the more button, which has no type and never gets a badge.
        if (accountType != null && recommendTypes.contains(accountType)) {
            recommendImage.setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    /**
     * Small variant: the icon is set as the ImageView background with a 20-unit top margin, and
     * the badge is sized 56 by 26; otherwise it works like getLargeItemView.
     */
    private View getSmallItemView(final CGAccountType accountType, int iconId, int itemWidth, int itemHeight) {
        View itemView = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_account_other_login_small"), null);
        ImageView item = itemView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "login_other_iv"));
        item.setBackground(ContextConstantUtils.getCurrentActivity().getResources().getDrawable(iconId));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        layoutParams.topMargin = UIUtils.getScaleViewPixels(20);
        item.setLayoutParams(layoutParams);
        setClickListeners(accountType, iconId, item);
        ImageView recommendImage = itemView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "recommend_iv"));
        FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams) recommendImage.getLayoutParams();
        imgParams.width = UIUtils.getScaleViewPixels(56);
        imgParams.height = UIUtils.getScaleViewPixels(26);
        if (accountType != null && recommendTypes.contains(accountType)) {
            recommendImage.setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    /**
     * The more button is recognized by its resolved drawable id, not by its null type. Any item
     * whose icon is dd__account_more_button acts as the expander.
     */
    private void setClickListeners(final CGAccountType accountType, final int iconId, View item) {
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconId == ResourceUtils.getDrawableId(ContextConstantUtils.getCurrentActivity(), "dd__account_more_button")) {
                    // Child 8 is the more button. After it is removed, items 4 onward are appended
                    // as small icons with spacers between them. The expander view is gone
                    // afterwards, so expansion happens at most once.
                    if (others_login_ll.getChildCount() == 9) {
                        others_login_ll.removeViewAt(8);
                        for (int i = MORE_BUTTON_INDEX; i < defaultAccountTypes.size(); i++) {
                            addItem(defaultAccountTypes.get(i), false, i != defaultAccountTypes.size() - 1, DEFAULT_ITEM_SIZE, DEFAULT_ITEM_SIZE, 0, DEFAULT_SPACE_WIDTH);
                        }
                        // Dropping the row gravity lets the widened row start at the scroll view's
                        // left edge. The scroll is posted so that it runs after the new children
                        // are laid out, moving the view 58 scaled units to the right.
                        FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams) others_login_ll.getLayoutParams();
                        rowParams.gravity = Gravity.NO_GRAVITY;
                        others_login_ll.setLayoutParams(rowParams);
                        other_scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                other_scroll.scrollTo(UIUtils.getScaleTextPixels(58), 0);
                            }
                        });
                    }
                } else {
                    // Email skips the BI report, the loading dialog and the failure trace; it only
                    // needs the agreement before handing off to CGAccountCN.
                    if (accountType == CGAccountType.Email) {
                        if (!checkAgreement()){
                            return;
                        }
                        CGAccountCN.getInstance().login(CGAccountType.Email);
                        return;
                    }
                    JSONObject params = new JSONObject();
                    try {
                        // Types without a case keep mode "1", the same value sent for Mobile.
                        String mode = "1";
                        switch (accountType) {
                            case Mobile:
                                mode = LoginTypeBiMode.Mobile.getMode();
                                break;
                            case Express:
                                mode = LoginTypeBiMode.Express.getMode();
                                break;
                            case WeChat:
                                mode = LoginTypeBiMode.Wechat.getMode();
                                break;
                            case QQ:
                                mode = LoginTypeBiMode.QQ.getMode();
                                break;
                            case TapTap:
                                mode = LoginTypeBiMode.Taptap.getMode();
                                break;
                            case DouYin:
                                mode = LoginTypeBiMode.Douyin.getMode();
                                break;
                            case Alipay:
                                mode = LoginTypeBiMode.Alipay.getMode();
                                break;
                            default:
                                break;
                        }
                        params.put("mode", mode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    WindowManagerCN.getInstance().reportBI("login_try", params);

                    // Guest login asks for confirmation: after the agreement check it opens a
                    // warning dialog whose text may be overridden by moduleConfig.
                    if (accountType == CGAccountType.Express) {
                        if (!checkAgreement()){
                            traceLoginFail(CGAccountType.Express, "10006");
                            return;
                        }
                        View warnView = LayoutInflater.from(ContextConstantUtils.getCurrentActivity()).inflate(ResourceUtils.getLayoutId(ContextConstantUtils.getCurrentActivity(), "dd_guest_warn_dialog"), null);
                        TextView cancel = (TextView) warnView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "cancel"));
                        TextView quickLogin = (TextView) warnView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "quick_login"));
                        TextView warning_tx = warnView.findViewById(ResourceUtils.getId(ContextConstantUtils.getCurrentActivity(), "warning_tx"));
                        // quick_login_warning_tx needs is_html and data. HTML is rendered through
                        // Html.fromHtml, and plain text has each literal backslash-n pair turned
                        // into a line break. A missing key or a JSON error leaves the layout's
                        // default text.
                        if (moduleConfig.has("quick_login_warning_tx")) {
                            try {
                                JSONObject jsonObject = moduleConfig.getJSONObject("quick_login_warning_tx");
                                boolean isHtml = jsonObject.getBoolean("is_html");
                                String data = jsonObject.getString("data");
                                if (isHtml) {
                                    warning_tx.setText(Html.fromHtml(data));
                                } else {
                                    warning_tx.setText(data.replace("\\n", "\n"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The listeners are attached after show and capture the dialog, so both
                        // buttons close it. Cancel reports login_fail 10007; confirm shows the
                        // loading dialog and starts the guest login.
                        Dialog dialog = DialogUtil.buildNoNavigationDialog(ContextConstantUtils.getCurrentActivity(), warnView);
                        dialog.show();
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                traceLoginFail(CGAccountType.Express, "10007");
                            }
                        });

                        quickLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoadingDialog();
                                CGAccountCN.getInstance().login(CGAccountType.Express);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        if (!checkAgreement()){
                            traceLoginFail(accountType, "10006");
                            return;
                        }
                        // Any other provider needs both the agreement and a matching entry in the
                        // verifiable list. isSocialLogin is set for each such provider except
                        // Alipay before the login starts.
                        if (checkSocialAvailable(accountType)) {
                            showLoadingDialog();
                            if (!CGAccountType.Alipay.equals(accountType)) {
                                WindowManagerCN.isSocialLogin = true;
                            }
                            CGAccountCN.getInstance().login(accountType);
                        } else {
                            WindowManagerCN.getInstance().toastMessage("登录异常，缺少配置参数");
                        }
                    }
                }
            }
        });
    }

    /**
     * Nothing to release here; the window dim is restored by the dismiss listener instead.
     */
    @Override
    protected void windowFinish() {
    }

    @Override
    protected void hide() {
        super.hide();
    }

    /**
     * Returns the log tag string as this window's type name.
     */
    @Override
    public String getWindowType() {
        return LOG_TAG;
    }

    /**
     * Applies the same 0.4 dim as the constructor when the window is shown again.
     */
    @Override
    public void onReShow() {
        WindowManager.LayoutParams lp = ContextConstantUtils.getCurrentActivity().getWindow().getAttributes();
        lp.alpha = 0.4f;
        ContextConstantUtils.getCurrentActivity().getWindow().setAttributes(lp);

    }

    /**
     * Maps login types to the mode strings sent under the mode key of login_try and login_fail
     * events.
     */
    private enum LoginTypeBiMode {
        Mobile("1"), Express("2"), Wechat("3"), QQ("4"), Taptap("7"), Douyin("8"),Alipay("9");

        private final String mode;

        private LoginTypeBiMode(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    /**
     * Reports login_fail with the provider's mode and the given error code. A type without a case,
     * such as Email, is reported as mode 1.
     */
    private void  traceLoginFail(CGAccountType accountType, String errorCode){
        JSONObject errorParams = new JSONObject();
        try {
            String mode = "1";
            switch (accountType) {
                case Mobile:
                    mode = LoginTypeBiMode.Mobile.getMode();
                    break;
                case Express:
                    mode = LoginTypeBiMode.Express.getMode();
                    break;
                case WeChat:
                    mode = LoginTypeBiMode.Wechat.getMode();
                    break;
                case QQ:
                    mode = LoginTypeBiMode.QQ.getMode();
                    break;
                case TapTap:
                    mode = LoginTypeBiMode.Taptap.getMode();
                    break;
                case DouYin:
                    mode = LoginTypeBiMode.Douyin.getMode();
                    break;
                case Alipay:
                    mode = LoginTypeBiMode.Alipay.getMode();
                    break;
                default:
                    break;
            }
            errorParams.put("mode", mode);
            errorParams.put("error_code", errorCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WindowManagerCN.getInstance().reportBI("login_fail", errorParams);
    }

    /**
     * Small 66-unit icons with no padding and 50-unit spacers. Used for 5 or more providers and,
     * with the same numbers, for the items appended by the more button.
     */
    private Config getDefaultConfig() {
        return new Config(DEFAULT_ITEM_SIZE, DEFAULT_ITEM_SIZE, 0, DEFAULT_SPACE_WIDTH, false);
    }

    /**
     * Design-unit layout for one row: item size, row padding, spacer width, and whether to use
     * large buttons instead of small icons.
     */
    static class Config {
        int itemWidth;
        int itemHeight;
        int margin;
        int spaceWidth;
        boolean showLarge;

        Config(int itemWidth, int itemHeight, int margin, int spaceWidth, boolean showLarge) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.margin = margin;
            this.spaceWidth = spaceWidth;
            this.showLarge = showLarge;
        }
    }

    /**
     * Only counts 1 to 4 are listed. Counts 1 to 3 use wide, 60-high large buttons, while 4 uses
     * small icons with 54-unit padding and 56-unit gaps.
     */
    private void setConfigBySize() {
        sizeConfigMap.put(1, new Config(205, 60, 0, 0, true));
        sizeConfigMap.put(2, new Config(226, 60, 36, 38, true));
        sizeConfigMap.put(3, new Config(176, 60, 0, 6, true));
        sizeConfigMap.put(4, new Config(DEFAULT_ITEM_SIZE, DEFAULT_ITEM_SIZE, 54, 56, false));
    }
}
