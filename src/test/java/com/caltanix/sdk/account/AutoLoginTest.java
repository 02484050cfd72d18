/*
 * Checks that a session kept in local storage logs in without the login window, and that once the
 * server has forgotten that session, login on the next launch ends in a logout. The kept session
 * comes from a guest created directly on the server and is saved under account_session_cn.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void theKeptSessionLogsInUntilTheServerRefusesIt() throws Exception {
        GameRun game = GameRun.launch();
        // An earlier launch logged a guest in and kept its session.
        JSONObject reply = Passport.data(CGAccountType.Express.getApi(), "guid", "guest-of-an-earlier-launch");
        String fpid = reply.getString("fpid");
        // expire_on is in Unix seconds, one day (86400 s) ahead, so the kept session has not yet
        // expired.
        JSONObject kept = new JSONObject().put("fpid", fpid).put("session_key", reply.getString("session_key"))
                .put("account_type", "Express").put("expire_on", System.currentTimeMillis() / 1000 + 86400);
        LocalStorageUtils.save(game.activity(), "account_session_cn", kept.toString());

        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals(List.of("onLoginSuccess"), delegate.calls);
        assertEquals(fpid, delegate.session.getFpid());
        // No phone field on screen: the login window was not shown.
        assertNull(Screen.byId("dd_enter_phone_et"));

        // The server drops the session, then the game closes and launches again, so the next login
        // starts from storage alone.
        game.server.forgetSession(fpid);
        game.close();
        GameRun.launch();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        // The delegate still holds the earlier onLoginSuccess, so the refusal arrives as its
        // second call.
        GameRun.waitUntil(() -> delegate.calls.size() == 2);
        assertEquals("onLogout", delegate.calls.get(1));
        assertEquals(false, CGAccount.getInstance().isUserLoggedIn());
    }
}
