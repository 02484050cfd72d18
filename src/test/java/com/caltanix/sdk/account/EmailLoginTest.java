/*
 * Logs a player in by email from the login window, for an account that an earlier run registered
 * through the passport. Three bad submissions (a bad address, a short password, a wrong password)
 * each end in their own toast and no delegate callback. The right password then gives one
 * onLoginSuccess with an Email session and a welcome line. waitForToast and emailAccount are
 * shared with other tests of this package.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    /** The login window's row: WeChat, Douyin, the guest and email. */
    private static final int EMAIL_ITEM = 3;

    static void waitForToast(String text) throws InterruptedException {
        // Polls until the newest toast has exactly this text, so an earlier toast with the same
        // text satisfies it at once.
        GameRun.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An email account that the player made on an earlier run. */
    static void emailAccount(String email, String password) throws InterruptedException {
        // Signs up through the passport with verify type 0, so no code is needed.
        Passport.data("signup", "email", email, "password", password, "email_register_verify_type", "0");
    }

    @Test
    public void emailLoginFromTheLoginWindow() throws Exception {
        GameRun.launch();
        emailAccount("player@example.com", "secret123");
        Delegate delegate = Screen.showLogin();
        Screen.tap("checked_iv");
        Screen.tapLoginItem(EMAIL_ITEM);

        Screen.type("dd_account_email_field", "player@");
        Screen.type("dd_account_password_field", "secret123");
        Screen.tap("dd_account_email_login_button");
        waitForToast("邮箱格式不正确");
        Screen.type("dd_account_email_field", "player@example.com");
        Screen.type("dd_account_password_field", "short");
        Screen.tap("dd_account_email_login_button");
        waitForToast("密码长度不能少于6位");
        Screen.type("dd_account_password_field", "secret456");
        Screen.tap("dd_account_email_login_button");
        waitForToast("账号或密码错误");
        // None of the refused tries reaches the delegate.
        assertTrue(delegate.calls.isEmpty());

        Screen.type("dd_account_password_field", "secret123");
        Screen.tap("dd_account_email_login_button");
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals(List.of("onLoginSuccess"), delegate.calls);
        assertEquals(CGAccountType.Email, delegate.session.getAccountType());
        assertNotNull(Screen.byText("欢迎回来，player@example.com"));
    }
}
