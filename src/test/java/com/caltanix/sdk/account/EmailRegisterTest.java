/*
 * Registers three email accounts, one for each email_register_verify_type kept in local storage:
 * the default sends an SMS code to a phone, 2 mails the code to the address, and 0 signs up at
 * once. register fills the register form. loggedInAs waits for the login, checks the email on the
 * session, logs out and clears the delegate's calls, so each step starts from a logged-out player
 * and an empty list. The static delegate is shared by both helpers and must be set before register
 * runs.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmailRegisterTest {

    private static Delegate delegate;

    /** The game's email entry opens the email window; its register link opens the register form. */
    private static void register(String email) {
        CGAccount.getInstance().login(CGAccountType.Email);
        // Lets the email window open before its register link is tapped.
        GameRun.idle();
        Screen.tap("dd_account_register");
        Screen.type("dd_account_email_field", email);
        Screen.type("dd_account_password_field", "secret123");
        Screen.tap("dd_account_register_button");
    }

    private static void loggedInAs(String email) throws InterruptedException {
        GameRun.waitUntil(() -> delegate.calls.contains("onLoginSuccess"));
        assertEquals(CGAccountType.Email, delegate.session.getAccountType());
        assertEquals(email, delegate.session.getEmail());
        CGAccount.getInstance().logout();
        delegate.calls.clear();
    }

    @Test
    public void registrationByEachVerifyType() throws Exception {
        GameRun game = GameRun.launch();
        delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);

        // The config's default: the code goes to a phone by SMS.
        register("first@example.com");
        // Waits for the code step to appear after the first submit.
        GameRun.waitUntil(() -> Screen.byId("dd_ly") != null);
        // Submitting with no phone, then with a phone but no code, gives a toast each time before
        // a code is asked for.
        Screen.tap("dd_account_register_button");
        waitForToast("请输入手机号");
        Screen.type("dd_enter_phone_et", "13900139000");
        Screen.tap("dd_account_register_button");
        waitForToast("验证码为空");
        Screen.tap("dd_get_verify");
        GameRun.waitUntil(() -> game.server.smsCode("13900139000") != null);
        Screen.type("inner_editer_v", game.server.smsCode("13900139000"));
        Screen.tap("dd_account_register_button");
        loggedInAs("first@example.com");

        register("first@example.com");
        // The same address is refused; the form stays open, so the next lines only change the
        // address and submit again.
        GameRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("该邮箱已被注册"));

        // As a config with email_register_verify_type 2 keeps it: the code goes to the address.
        LocalStorageUtils.save(game.activity(), "email_register_verify_type", 2);
        Screen.type("dd_account_email_field", "second@example.com");
        Screen.tap("dd_account_register_button");
        GameRun.waitUntil(() -> Screen.byId("dd_ly") != null);
        Screen.tap("dd_get_verify");
        GameRun.waitUntil(() -> game.server.mailCode("second@example.com") != null);
        Screen.type("inner_editer_v", game.server.mailCode("second@example.com"));
        Screen.tap("dd_account_register_button");
        loggedInAs("second@example.com");

        // With verify type 0 the address signs up at once.
        LocalStorageUtils.save(game.activity(), "email_register_verify_type", 0);
        register("third@example.com");
        loggedInAs("third@example.com");
        // No callback arrives after loggedInAs cleared the list.
        assertTrue(delegate.calls.isEmpty());
    }
}
