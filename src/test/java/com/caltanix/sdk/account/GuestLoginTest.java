/*
 * Follows a guest through login from the window, logout, a second guest made directly, and a
 * relaunch. The delegate is reused across the relaunch, so its calls list grows to four entries
 * that are checked by position. After logout the user ID and the stored session are gone. The
 * relaunch then logs the latest guest in from its kept session without showing the phone window.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

    /** The login window's row: WeChat, Douyin and the guest, from the social config. */
    private static final int GUEST_ITEM = 2;

    @Test
    public void guestLoginLogoutAndANewGuest() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = Screen.showLogin();
        Screen.tap("checked_iv");
        Screen.tapLoginItem(GUEST_ITEM);
        // The guest item first shows a warning that the account lives only on this device;
        // quick_login accepts it.
        assertNotNull(Screen.byText("游客账号仅保存在本设备上，卸载游戏或更换设备后将无法找回。\n建议绑定手机号保护账号安全。"));
        Screen.tap("quick_login");
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals(List.of("onLoginSuccess"), delegate.calls);
        assertEquals(CGAccountType.Express, delegate.session.getAccountType());
        String guest = delegate.session.getFpid();
        assertNotNull(Screen.byText("欢迎回来，玩家" + guest));
        // The session key must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(delegate.session.getSessionKey())));

        CGAccount.getInstance().logout();
        assertEquals(List.of("onLoginSuccess", "onLogout"), delegate.calls);
        assertFalse(CGAccount.getInstance().isUserLoggedIn());
        assertNull(ContextConstantUtils.getUserId());
        // Logout empties the session stored under account_session_cn.
        assertEquals("", LocalStorageUtils.retrieve(game.activity(), "account_session_cn", ""));

        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> delegate.calls.size() == 3);
        assertEquals("onLoginSuccess", delegate.calls.get(2));
        String newGuest = delegate.session.getFpid();
        // createNewExpressAccount makes a different guest rather than reusing the last one.
        assertNotEquals(guest, newGuest);

        // The next launch logs the same guest in with the kept session, without a window.
        game.close();
        GameRun.launch();
        // The new launch needs the delegate set again before login.
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        GameRun.waitUntil(() -> delegate.calls.size() == 4);
        assertEquals("onLoginSuccess", delegate.calls.get(3));
        assertEquals(newGuest, delegate.session.getFpid());
        // No phone window is open, so the login used the kept session.
        assertNull(Screen.byId("dd_enter_phone_et"));
    }
}
