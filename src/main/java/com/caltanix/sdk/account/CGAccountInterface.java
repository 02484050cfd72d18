/*
 * The set of methods a regional account implementation provides, which CGAccount holds and
 * forwards game and lifecycle calls to. initialize runs once CGAccount has set the media-channel
 * flags. Results of login, bind and password calls go back to the game through the
 * CGAccount.Delegate given to setDelegate, not through return values.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

/**
 * A region's account implementation, which CGAccount holds and forwards the game's calls to.
 */
public interface CGAccountInterface {

    /**
     * An exception thrown here reaches CGSdk, which logs it and leaves CGAccount with
     * moduleInitialized false.
     */
    void initialize(JSONObject config) throws Exception;

    /**
     * Results are reported to this delegate.
     */
    void setDelegate(CGAccount.Delegate delegate);

    void bindSocialInfo(boolean isCallback);

    void login();

    void login(CGAccountType accountType);

    boolean isUserLoggedIn();

    void login(CGAccountType accountType, Map<String, String> info);

    void register(String account, String password);

    void registerMobile(MobileLoginBean bean);

    void createNewExpressAccount();

    void logout();

    void bind();

    void bind(CGAccountType accountType);

    void bindMobile(MobileLoginBean bean);

    void tryBindElseLoginCgid(String ticket, String cgid);

    void bind(CGAccountType accountType, Map<String, String> info);

    void tryBindElseLogin(CGAccountType accountType);

    void resetPassword(String email);

    void showUserCenter();

    CGSessionBase getSession();

    void loginMobile(String phone, String smsCode, String countryCode);

    void loginWithPGSPrior();

    void confirmLogin(boolean needSwitchAccount);

    void sendSmsCode(String phone, String scene, String countryCode);

    void resetMobilePassword(MobileLoginBean bean);

    void countryCallingCode();

    void bindOrLoginWithConfirm(CGAccountType accountType);

    void onPause();

    void onResume();

    void onStart();

    void onStop();

    /**
     * Through CGAccount this receives the results of every module's requests.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void userOnlineMonitor(boolean enable);

    /**
     * The callback is given null when the sign-out on other devices succeeded.
     */
    void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback);

    void getAccountInfo(CGAccount.AccountInfoCallback callback);

    void setAccountInfoCallback(CGAccount.AccountInfoCallback callback);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
