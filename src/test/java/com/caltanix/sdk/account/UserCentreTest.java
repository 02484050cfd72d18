/*
 * Checks the user centre for a guest. With no login it shows no player code. For a guest it shows
 * the player code, and its logout warning text depends on whether anything is bound. It also binds
 * a phone through the dialog that bindPhone drives, and SocialBindTest reuses text and bindPhone.
 * The phases share one fake server, so the phone the first guest binds makes a later guest's bind
 * fail, and forgetting a session on the server makes opening the centre fail.
 */
package com.caltanix.sdk.account;

import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    static String text(String idName) {
        // Fails with an exception if the view is not shown, since byId then returns null.
        return ((TextView) Screen.byId(idName)).getText().toString();
    }

    /** The player asks for a code in the bind-phone dialog and enters it. */
    static void bindPhone(GameRun game, String phone, boolean rightCode) throws InterruptedException {
        Screen.type("dd_enter_phone_et", phone);
        Screen.tap("dd_get_verify");
        // Waits until the fake server has sent an SMS code to this number before reading it.
        GameRun.waitUntil(() -> game.server.smsCode(phone) != null);
        String code = game.server.smsCode(phone);
        // The wrong code is whichever of 0000 and 1111 differs from the real one, so it can never
        // match: a real 0000 gives 1111, and any other code gives 0000.
        Screen.type("code_et", rightCode ? code : code.equals("0000") ? "1111" : "0000");
        Screen.tap("dd_account_sms_large_login_button");
    }

    @Test
    public void userCentreBindsAPhoneAndLogsOut() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().showUserCenter();
        GameRun.idle();
        // With no one logged in, opening the centre shows no player code.
        assertNull(Screen.byId("player_code_tv"));

        Screen.logInAndRefresh(() -> CGAccount.getInstance().createNewExpressAccount());
        String guest = delegate.session.getFpid();
        CGAccount.getInstance().showUserCenter();
        GameRun.waitUntil(() -> Screen.byId("player_code_tv") != null);
        assertEquals(guest, text("player_code_tv"));
        Screen.tap("logout_tv");
        assertEquals("当前账户未绑定手机号或其他账号，\n退出登录后当前游戏进度有可能丢失。", text("warning_tx"));
        // For the unbound guest this dismisses the warning with no onLogout, as the call list
        // checked later shows; for the bound account below, the same button logs out.
        Screen.tap("green_button");
        assertNull(Screen.byId("warning_tx"));

        Screen.tap("bind_tv");
        // The wrong code is tried first, then the real one is typed into the dialog, which is
        // still open.
        bindPhone(game, "13800138000", false);
        waitForToast("验证码不正确");
        Screen.type("code_et", game.server.smsCode("13800138000"));
        Screen.tap("dd_account_sms_large_login_button");
        GameRun.waitUntil(() -> Screen.byId("phone_tv") != null);
        // The number comes back masked, both in the view and in the session.
        assertEquals("138****8000", text("phone_tv"));
        assertEquals("138****8000", delegate.session.getMobile());
        waitForToast("绑定成功");
        // No bind call has reached the delegate yet; onBindAccountSuccess is recorded by the time
        // the centre is closed, just before onCloseUserCenter.
        assertEquals(List.of("onLoginSuccess"), delegate.calls);
        Screen.tap("com_funplus_sdk_account_close_button");
        assertEquals(List.of("onLoginSuccess", "onBindAccountSuccess", "onCloseUserCenter"), delegate.calls);

        CGAccount.getInstance().showUserCenter();
        GameRun.waitUntil(() -> Screen.byId("logout_tv") != null);
        Screen.tap("logout_tv");
        assertEquals("当前账户已绑定手机号或其他账号，\n退出登录后当前游戏进度将被保存。", text("warning_tx"));
        Screen.tap("green_button");
        assertEquals("onLogout", delegate.calls.get(delegate.calls.size() - 1));

        // Another guest binds the same phone from the game's call: it belongs to the first guest.
        delegate.calls.clear();
        Screen.logInAndRefresh(() -> CGAccount.getInstance().createNewExpressAccount());
        CGAccount.getInstance().bindMobile(null);
        GameRun.idle();
        bindPhone(game, "13800138000", true);
        GameRun.waitUntil(() -> delegate.calls.contains("onBindAccountError"));
        assertEquals(CGError.AccountBoundToOther.getErrCode(), delegate.errors.get(0).getErrCode());
        assertEquals("绑定失败，该账号已注册", delegate.errors.get(0).getExtra());

        // Dropping the session on the fake server makes the next showUserCenter fail, reported as
        // onUserCenterOpenFailed.
        game.server.forgetSession(delegate.session.getFpid());
        CGAccount.getInstance().showUserCenter();
        GameRun.waitUntil(() -> delegate.calls.contains("onUserCenterOpenFailed"));
    }
}
