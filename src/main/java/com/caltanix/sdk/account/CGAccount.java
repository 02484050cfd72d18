/*
 * Account module that hands each game call, and each forwarded lifecycle call, to one account
 * implementation fixed when the class loads. initialize sets the global media-channel flags first
 * and only then starts that implementation. Login, bind and user-centre results do not come back
 * from these methods: they reach the game through the Delegate set with setDelegate. Apart from
 * initialize, none of the methods here checks whether the module has started.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.account.cn.CGAccountCNPresenter;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account module: CGSdk starts it with the "account" section of the SDK config. The game calls
 * it to log in, log out, bind and read the account; it forwards each call to the China account
 * implementation, and the results come back through the game's Delegate.
 */
public class CGAccount extends BaseModule {

    private static final CGAccount instance = new CGAccount();

    /**
     * The implementation is the China presenter, chosen when the class loads; the config does not
     * choose it.
     */
    private final CGAccountInterface account = CGAccountCNPresenter.getInstance();
    private JSONObject moduleConfig = new JSONObject();

    /** What the game is told about logins, binds and the user centre. */
    public interface Delegate {
        void onLoginSuccess(CGSessionBase session);

        void onLoginError(CGError error);

        void onLogout();

        void onBindAccountSuccess(CGSessionBase session);

        void onBindAccountError(CGError error);

        void onBindSocialInfo(boolean success, JSONArray socialDetail);

        /**
         * isBind tells the game whether tryBindElseLogin ended in a bind or in a login.
         */
        void onBindOrLoginSuccess(boolean isBind, CGSessionBase session);

        void onBindOrLoginError(CGError error);

        void onBindOrLoginWithConfirm(String fpid);

        void onUserCenterOpenFailed();

        void onCloseUserCenter();

        void onResetPasswordPending(String fpid);

        void onResetPasswordError(CGError error);
    }

    public interface AccountInfoCallback {
        void onAccountInfoCallback(CGAccountInfo info, CGError error);
    }

    public interface ClearLoginStatusAllDevicesCallback {
        /** error is null when every other device was signed out. */
        void onResult(CGError error);
    }

    public static CGAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        moduleConfig = config;
        // A media-channel build logs in through the channel's SDK, with its channel id.
        ContextConstantUtils.IS_MEDIA_CN = config.optBoolean("media_cn", false);
        if (ContextConstantUtils.IS_MEDIA_CN) {
            // If "media_channel_id" is missing or not an int, getInt throws. Then IS_MEDIA_CN
            // stays true, the presenter is never initialised, moduleInitialized stays false, and
            // CGSdk logs the failure.
            ContextConstantUtils.setNormalKV("media_channel_id", config.getInt("media_channel_id"));
        }
        account.initialize(config);
        // This is reached only after the presenter's initialize returns without throwing.
        moduleInitialized = true;
    }

    public JSONObject getModuleConfig() {
        // Before initialize this is an empty object, and afterwards it is the "account" section
        // itself.
        return moduleConfig;
    }

    public void setDelegate(Delegate delegate) {
        // Set the delegate before calling login or bind, since their results are delivered only
        // through it.
        account.setDelegate(delegate);
    }

    public void login() {
        account.login();
    }

    public void login(CGAccountType accountType) {
        account.login(accountType);
    }

    public void login(CGAccountType accountType, Map<String, String> info) {
        account.login(accountType, info);
    }

    public boolean isUserLoggedIn() {
        return account.isUserLoggedIn();
    }

    public CGSessionBase getSession() {
        return account.getSession();
    }

    public void register(String email, String password) {
        account.register(email, password);
    }

    public void createNewExpressAccount() {
        account.createNewExpressAccount();
    }

    public void logout() {
        account.logout();
    }

    public void bind() {
        account.bind();
    }

    public void bind(CGAccountType accountType) {
        account.bind(accountType);
    }

    public void bind(CGAccountType accountType, Map<String, String> info) {
        account.bind(accountType, info);
    }

    public void bindMobile(MobileLoginBean bean) {
        account.bindMobile(bean);
    }

    public void tryBindElseLogin(CGAccountType accountType) {
        account.tryBindElseLogin(accountType);
    }

    public void resetPassword(String email) {
        account.resetPassword(email);
    }

    public void showUserCenter() {
        account.showUserCenter();
    }

    public void bindSocialInfo(boolean isCallback) {
        // The flag is passed through unchanged; the presenter decides whether onBindSocialInfo is
        // called back.
        account.bindSocialInfo(isCallback);
    }

    public void getAccountInfo(AccountInfoCallback callback) {
        account.getAccountInfo(callback);
    }

    public void setAccountInfoCallback(AccountInfoCallback callback) {
        account.setAccountInfoCallback(callback);
    }

    public void userOnlineMonitor(boolean enable) {
        account.userOnlineMonitor(enable);
    }

    public void showClearLoginStatusAllDevices(ClearLoginStatusAllDevicesCallback callback) {
        // The callback gets a null error when every other device was signed out.
        account.showClearLoginStatusAllDevices(callback);
    }

    @Override
    public void onStart() {
        // CGSdk calls these lifecycle methods only for the game activity, never for the SDK's own
        // activities.
        account.onStart();
    }

    @Override
    public void onResume() {
        account.onResume();
    }

    @Override
    public void onPause() {
        account.onPause();
    }

    @Override
    public void onStop() {
        account.onStop();
    }

    @Override
    public void onDestroy() {
        account.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CGSdk hands every activity result to every module, so results for other modules' request
        // codes arrive here too.
        account.onActivityResult(requestCode, resultCode, data);
    }
}
