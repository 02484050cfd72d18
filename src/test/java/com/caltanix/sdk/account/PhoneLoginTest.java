/*
 * Logs a player in by phone and SMS code from the login window. A wrong code gives a toast and no
 * callback. The right code gives onLoginSuccess with a Mobile session whose ID is the SDK's user
 * ID, a masked welcome line, and no session key in the log. Last, the test server must receive a
 * login_success event and a push registration for that ID.
 */
package com.caltanix.sdk.account;

import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.GameRun;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    private static void waitForToast(String text) throws InterruptedException {
        // Matches only the newest toast's exact text.
        GameRun.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void phoneLoginFromTheLoginWindow() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = Screen.showLogin();

        // Asking for a code with no number gives a toast before anything is sent.
        Screen.tap("dd_get_verify");
        waitForToast("请输入手机号");
        Screen.type("dd_enter_phone_et", "13800138000");
        Screen.tap("dd_get_verify");
        waitForToast("验证码已发送");
        String code = game.server.smsCode("13800138000");
        Screen.tap("checked_iv");
        // Types 2222 if the sent code is 1111, else 1111, so it never matches.
        Screen.type("code_et", code.equals("1111") ? "2222" : "1111");
        Screen.tap("dd_account_sms_large_login_button");
        waitForToast("验证码不正确");
        assertTrue(delegate.calls.isEmpty());

        Screen.type("code_et", code);
        Screen.tap("dd_account_sms_large_login_button");
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals("onLoginSuccess", delegate.calls.get(0));
        String fpid = delegate.session.getFpid();
        assertEquals(CGAccountType.Mobile, delegate.session.getAccountType());
        assertEquals(fpid, ContextConstantUtils.getUserId());
        // The welcome line masks the middle four digits of the phone.
        assertNotNull(Screen.byText("欢迎回来，138****8000"));
        assertTrue(CGAccount.getInstance().isUserLoggedIn());
        // The session key, a credential, stays out of the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(delegate.session.getSessionKey())));

        // The server receives these after the login, so both are polled.
        GameRun.waitUntil(() -> game.server.events().stream().anyMatch(event -> event.get("event").getAsString().equals("login_success")));
        GameRun.waitUntil(() -> game.server.pushRegistrations().stream().anyMatch(push -> push.get("funplus_id").getAsString().equals(fpid)));
    }
}
