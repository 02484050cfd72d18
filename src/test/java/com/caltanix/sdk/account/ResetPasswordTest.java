package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.emailAccount;
import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void resetPasswordFromTheGameAndFromTheWindow() throws Exception {
        GameRun game = GameRun.launch();
        emailAccount("player@example.com", "secret123");
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);

        CGAccount.getInstance().resetPassword("nobody@example.com");
        CGAccount.getInstance().resetPassword("player@example.com");
        GameRun.waitUntil(() -> delegate.calls.size() == 2);
        assertEquals(List.of("onResetPasswordError", "onResetPasswordPending"), delegate.calls);
        assertEquals("该账号不存在", delegate.errors.get(0).getExtra());

        CGAccount.getInstance().login(CGAccountType.Email);
        GameRun.idle();
        Screen.tap("dd_account_reset_password_clickable");
        Screen.type("dd_account_reset_email_field", "nobody@example.com");
        Screen.tap("dd_account_reset_button");
        waitForToast("该账号不存在");
        Screen.type("dd_account_reset_email_field", "player@example.com");
        Screen.tap("dd_account_reset_button");
        GameRun.waitUntil(() -> Screen.byId("enter") != null);
        assertNotNull(game.server.mailCode("player@example.com"));
        Screen.tap("enter");
        assertNotNull(Screen.byId("dd_enter_phone_et"));
        assertEquals(2, delegate.calls.size());
    }
}
