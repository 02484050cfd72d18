package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Test
    public void phoneLoginFromTheLoginWindow() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        GameRun.idle();
        assertNotNull(Screen.byId("dd_enter_phone_et"));
        Screen.type("dd_enter_phone_et", "13800138000");
        Screen.tap("dd_get_verify");
        GameRun.waitUntil(() -> game.server.smsCode("13800138000") != null);
        GameRun.waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        Screen.type("code_et", game.server.smsCode("13800138000"));
        Screen.tap("checked_iv");
        Screen.tap("dd_account_sms_large_login_button");
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals("onLoginSuccess", delegate.calls.get(0));
    }
}
