/*
 * Records each account callback the SDK makes, so tests can compare the order and kind of calls.
 * Each callback appends its name to calls. Error callbacks also append their CGError to errors,
 * and onLoginSuccess and onBindSocialInfo keep their last argument in fields. EmailRegisterTest
 * clears calls between logins when only later callbacks matter.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The game's account delegate: keeps what the SDK told it, in order. */
class Delegate implements CGAccount.Delegate {
    /**
     * Callback names in arrival order; entries from onBindSocialInfo and onBindOrLoginSuccess end
     * with their boolean, as in "onBindOrLoginSuccess true".
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Errors from the four error callbacks, in arrival order; their names are in calls as well.
     */
    final List<CGError> errors = new ArrayList<CGError>();
    /**
     * The session from the last onLoginSuccess; the bind callbacks do not replace it.
     */
    CGSessionBase session;
    JSONArray socialDetail;

    @Override
    public void onLoginSuccess(CGSessionBase session) {
        calls.add("onLoginSuccess");
        this.session = session;
    }

    @Override
    public void onLoginError(CGError error) {
        calls.add("onLoginError");
        errors.add(error);
    }

    @Override
    public void onLogout() {
        calls.add("onLogout");
    }

    @Override
    public void onBindAccountSuccess(CGSessionBase session) {
        calls.add("onBindAccountSuccess");
    }

    @Override
    public void onBindAccountError(CGError error) {
        calls.add("onBindAccountError");
        errors.add(error);
    }

    @Override
    public void onBindSocialInfo(boolean success, JSONArray socialDetail) {
        calls.add("onBindSocialInfo " + success);
        this.socialDetail = socialDetail;
    }

    @Override
    public void onBindOrLoginSuccess(boolean isBind, CGSessionBase session) {
        calls.add("onBindOrLoginSuccess " + isBind);
    }

    @Override
    public void onBindOrLoginError(CGError error) {
        calls.add("onBindOrLoginError");
        errors.add(error);
    }

    @Override
    public void onBindOrLoginWithConfirm(String fpid) {
        calls.add("onBindOrLoginWithConfirm");
    }

    @Override
    public void onUserCenterOpenFailed() {
        calls.add("onUserCenterOpenFailed");
    }

    @Override
    public void onCloseUserCenter() {
        calls.add("onCloseUserCenter");
    }

    @Override
    public void onResetPasswordPending(String fpid) {
        calls.add("onResetPasswordPending");
    }

    @Override
    public void onResetPasswordError(CGError error) {
        calls.add("onResetPasswordError");
        errors.add(error);
    }
}
