/*
 * Checks the email player's user centre: its ID line, a password change, closing, logging out, and
 * a config that hides the change-password button. logIn sets a fresh Delegate each time and drives
 * the email window, so the first delegate's calls cover only the first login. The last step's
 * config is copied from the module config with one key changed and passed to initialize before the
 * next login.
 */
package com.caltanix.sdk.account;

import android.widget.TextView;

import com.caltanix.sdk.GameRun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.emailAccount;
import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EmailUserCenterTest {

    private static Delegate logIn(String password) throws InterruptedException {
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login(CGAccountType.Email);
        GameRun.idle();
        Screen.type("dd_account_email_field", "player@example.com");
        Screen.type("dd_account_password_field", password);
        Screen.tap("dd_account_email_login_button");
        GameRun.waitUntil(() -> delegate.calls.contains("onLoginSuccess"));
        return delegate;
    }

    private static void showUserCenter() throws InterruptedException {
        CGAccount.getInstance().showUserCenter();
        // The ID line belongs to the centre's main page, so its presence means the centre has
        // opened.
        GameRun.waitUntil(() -> Screen.byId("dd_account_fpid") != null);
    }

    @Test
    public void userCentreChangesThePasswordClosesAndLogsOut() throws Exception {
        GameRun.launch();
        emailAccount("player@example.com", "secret123");
        Delegate delegate = logIn("secret123");
        showUserCenter();
        assertEquals("您的账号ID：" + delegate.session.getFpid(), ((TextView) Screen.byId("dd_account_fpid")).getText().toString());

        Screen.tap("dd_account_change_password_button");
        // A wrong old password is refused with the wrong-login toast, and the new-password fields
        // keep their text, so only the old one is retyped.
        Screen.type("dd_account_old_password_field", "wrong-old");
        Screen.type("dd_account_new_password_field", "secret456");
        Screen.type("dd_account_re_enter_new_password_field", "secret456");
        Screen.tap("dd_account_change_password_button");
        waitForToast("账号或密码错误");
        Screen.type("dd_account_old_password_field", "secret123");
        Screen.tap("dd_account_change_password_button");
        GameRun.waitUntil(() -> Screen.byText("密码修改成功") != null);
        // Dismisses the success message before the centre is closed.
        Screen.tap("enter");
        Screen.tap("com_funplus_sdk_account_close_button");
        // Closing reports onCloseUserCenter; the password change itself gives no callback.
        assertEquals(List.of("onLoginSuccess", "onCloseUserCenter"), delegate.calls);

        showUserCenter();
        Screen.tap("dd_account_logout_clickable");
        // Confirming the logout first closes the centre and then reports onLogout, the order the
        // next assert checks.
        Screen.byText("确定").performClick();
        GameRun.idle();
        assertEquals(List.of("onLoginSuccess", "onCloseUserCenter", "onCloseUserCenter", "onLogout"), delegate.calls);

        // A config with enable_change_password false hides the button.
        JSONObject config = new JSONObject(CGAccount.getInstance().getModuleConfig().toString()).put("enable_change_password", false);
        CGAccount.getInstance().initialize(config);
        // The account now has the password set by the change above.
        logIn("secret456");
        showUserCenter();
        assertNull(Screen.byId("dd_account_change_password_button"));
    }
}
