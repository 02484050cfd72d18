package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void theKeptSessionLogsInUntilTheServerRefusesIt() throws Exception {
        GameRun game = GameRun.launch();
        // An earlier launch logged a guest in and kept its session.
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", CGAccountType.Express.getApi());
        params.put("guid", "guest-of-an-earlier-launch");
        JSONObject[] reply = new JSONObject[1];
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                reply[0] = data;
            }

            @Override
            public void onError(CGError error) {
                throw new AssertionError(error.toJsonString());
            }
        });
        GameRun.waitUntil(() -> reply[0] != null);
        String fpid = reply[0].getString("fpid");
        JSONObject kept = new JSONObject().put("fpid", fpid).put("session_key", reply[0].getString("session_key"))
                .put("account_type", "Express").put("expire_on", System.currentTimeMillis() / 1000 + 86400);
        LocalStorageUtils.save(game.activity(), "account_session_cn", kept.toString());

        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals(List.of("onLoginSuccess"), delegate.calls);
        assertEquals(fpid, delegate.session.getFpid());
        assertNull(Screen.byId("dd_enter_phone_et"));

        game.server.forgetSession(fpid);
        game.close();
        GameRun.launch();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        GameRun.waitUntil(() -> delegate.calls.size() == 2);
        assertEquals("onLogout", delegate.calls.get(1));
        assertEquals(false, CGAccount.getInstance().isUserLoggedIn());
    }
}
