/*
 * Implements the account interface as a singleton by passing each call to the CGAccountCN
 * singleton, with no state of its own. Login, binding, registration, session lookup and the
 * activity lifecycle callbacks all forward their arguments unchanged. getAccountInfo is the one
 * method that adapts a result: it wraps the caller's callback so that the raw JSON from
 * CGAccountCN is turned into a CGAccountInfo before delivery.
 */
package com.caltanix.sdk.account.cn;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountInterface;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.MobileLoginBean;

import java.util.Map;

import org.json.JSONObject;

public class CGAccountCNPresenter implements CGAccountInterface {

    private CGAccountCNPresenter() {
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static CGAccountCNPresenter instance = new CGAccountCNPresenter();

    public static CGAccountCNPresenter getInstance() {
        return instance;
    }

    /**
     * 初始化
     */
    @Override
    public void initialize(JSONObject data) throws Exception {
        // Any exception thrown by CGAccountCN during initialization propagates to the caller
        // unchanged.
        CGAccountCN.getInstance().initialize(data);
    }

    /**
     * 设置登录账号的代理
     */
    @Override
    public void setDelegate(CGAccount.Delegate delegate) {
        CGAccountCN.getInstance().setDelegate(delegate);
    }

    /**
     * 绑定账号
     */
    @Override
    public void bindSocialInfo(boolean track) {
        CGAccountCN.getInstance().bindSocialInfo(track);
    }

    /**
     * 登录
     */
    @Override
    public void login() {
        CGAccountCN.getInstance().login();
    }

    /**
     * 指定登录方式
     */
    @Override
    public void login(CGAccountType accountType) {
        CGAccountCN.getInstance().login(accountType);
    }

    @Override
    public boolean isUserLoggedIn() {
        return CGAccountCN.getInstance().isUserLoggedIn();
    }

    /**
     * 指定登录方式，附带登录信息
     */
    @Override
    public void login(CGAccountType accountType, Map<String, String> info) {
        CGAccountCN.getInstance().login(accountType, info);
    }

    /**
     * 带账号密码注册游戏
     */
    @Override
    public void register(String accountString, String pwdString) {
        // The two-argument interface call is mapped onto CGAccountCN's three-argument register,
        // with null passed for the third argument.
        CGAccountCN.getInstance().register(accountString, pwdString, null);
    }

    @Override
    public void registerMobile(MobileLoginBean mobileLoginBean) {

    }

    /**
     * 创建一个快捷登入账号
     */
    @Override
    public void createNewExpressAccount() {
        CGAccountCN.getInstance().createNewExpressAccount();
    }

    /**
     * 登出账号
     */
    @Override
    public void logout() {
        CGAccountCN.getInstance().logout();
    }

    /**
     * 绑定账号
     */
    @Override
    public void bind() {
        CGAccountCN.getInstance().bind();
    }

    /**
     * 指定登录方式绑定账号
     */
    @Override
    public void bind(CGAccountType accountType) {
        CGAccountCN.getInstance().bind(accountType);
    }

    /**
     * 手机号绑定
     */
    @Override
    public void bindMobile(MobileLoginBean bean) {
        // Forwards to CGAccountCN.bindMobile with no arguments; the bean passed here is not handed
        // on.
        CGAccountCN.getInstance().bindMobile();
    }

    @Override
    public void tryBindElseLoginCgid(String ticket, String cgid) {

    }

    /**
     * 指定登录方式绑定账号，附带绑定信息
     */
    @Override
    public void bind(CGAccountType accountType, Map<String, String> info) {
        CGAccountCN.getInstance().bind(accountType, info);
    }

    /**
     * 游戏尝试绑定登录
     */
    @Override
    public void tryBindElseLogin(CGAccountType accountType) {
        // Passes the account type straight through; the choice between binding and logging in is
        // made inside CGAccountCN.
        CGAccountCN.getInstance().tryBindElseLogin(accountType);
    }

    /**
     * 重置CG官方账户的密码
     *
     * @param email 被重置密码的邮箱
     */
    @Override
    public void resetPassword(String email) {
        CGAccountCN.getInstance().resetPassword(email);
    }

    /**
     * 用户中心界面
     */
    @Override
    public void showUserCenter() {
        CGAccountCN.getInstance().showUserCenter();
    }

    /**
     * 获取登录的 CGSessionBase
     */
    @Override
    public CGSessionBase getSession() {
        return CGAccountCN.getInstance().getSession();
    }

    @Override
    public void loginMobile(String phone, String smsCode, String countryCode) {

    }

    @Override
    public void loginWithPGSPrior() {

    }

    @Override
    public void confirmLogin(boolean needSwitchAccount) {

    }

    @Override
    public void sendSmsCode(String phone, String scene, String countryCode) {

    }

    @Override
    public void resetMobilePassword(MobileLoginBean bean) {

    }

    @Override
    public void countryCallingCode() {

    }

    @Override
    public void bindOrLoginWithConfirm(CGAccountType type) {

    }

    /**
     * 生命周期回调
     */
    @Override
    public void onPause() {
        // Each lifecycle method below forwards the event to CGAccountCN as is, so CGAccountCN only
        // receives these events through this class's calls.
        CGAccountCN.getInstance().onPause();
    }

    /**
     * 生命周期回调
     */
    @Override
    public void onResume() {
        CGAccountCN.getInstance().onResume();
    }

    /**
     * 生命周期回调
     */
    @Override
    public void onStart() {
        CGAccountCN.getInstance().onStart();
    }

    /**
     * 生命周期回调
     */
    @Override
    public void onStop() {
        CGAccountCN.getInstance().onStop();
    }

    /**
     * 生命周期回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and intent are handed over untouched; matching them to a
        // pending login or bind is left to CGAccountCN.
        CGAccountCN.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 生命周期回调
     */
    @Override
    public void onDestroy() {
        CGAccountCN.getInstance().onDestroy();
    }


    @Override
    public void userOnlineMonitor(boolean enable) {
        CGAccountCN.getInstance().userOnlineMonitor(enable);
    }

    @Override
    public void showClearLoginStatusAllDevices(CGAccount.ClearLoginStatusAllDevicesCallback callback) {
        CGAccountCN.getInstance().showClearLoginStatusAllDevices(callback);
    }

    @Override
    public void getAccountInfo(CGAccount.AccountInfoCallback callback) {
        // The request is sent even when callback is null; in that case the response is dropped
        // without being parsed.
        CGAccountCN.getInstance().getAccountInfo(new CGAccountCN.CommonCallBack() {
            @Override
            public void commonCallBack(JSONObject resp, CGError error) {
                if (callback != null) {
                    // If resp is null, parseAccountInfo returns null, so the caller receives a
                    // null CGAccountInfo together with whatever error CGAccountCN reported.
                    CGAccountInfo accountInfo = CGAccountInfo.parseAccountInfo(resp);
                    callback.onAccountInfoCallback(accountInfo, error);
                }
            }
        });
    }

    @Override
    public void setAccountInfoCallback(CGAccount.AccountInfoCallback callback) {
        // Hands the callback straight to CGAccountCN. Unlike getAccountInfo, no wrapper is added
        // here, so this class does no parsing for this callback.
        CGAccountCN.getInstance().setAccountInfoCallback(callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
