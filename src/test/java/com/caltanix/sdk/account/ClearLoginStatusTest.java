/*
 * Drives the sign-out-all-other-devices flow in a Robolectric run: a call with nobody logged in,
 * then a guest who must bind a phone first, a second call while the window is open, a wrong and
 * then right SMS code, and at last a closed window. Each call of showClearLoginStatusAllDevices
 * adds one result to the shared results list, so results are checked by index in call order. A
 * second session key for the same guest, taken straight from the passport, shows that the
 * confirmed flow ends other sessions but keeps the current one.
 */
package com.caltanix.sdk.account;

import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.utils.LocalStorageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static com.caltanix.sdk.account.UserCentreTest.bindPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClearLoginStatusTest {

    /**
     * True when the passport accepts the key, as Passport.call returns JSONObject data on success
     * and a CGError otherwise.
     */
    private static boolean sessionChecks(String sessionKey) throws InterruptedException {
        return Passport.call("check_session", "session_key", sessionKey) instanceof JSONObject;
    }

    @Test
    public void signOutAllOtherDevices() throws Exception {
        GameRun game = GameRun.launch();
        CGAccount.getInstance().setDelegate(new Delegate());
        List<CGError> results = new ArrayList<CGError>();
        CGAccount.getInstance().showClearLoginStatusAllDevices(results::add);
        assertEquals(List.of(CGError.UserNotLoggedIn), results);

        Screen.logInAndRefresh(() -> CGAccount.getInstance().createNewExpressAccount());
        // The same guest on another device.
        String otherKey = Passport.data(CGAccountType.Express.getApi(), "guid", LocalStorageUtils.retrieve(game.activity(), "guid", null)).getString("session_key");

        // No phone yet: it is bound first, then the window opens.
        CGAccount.getInstance().showClearLoginStatusAllDevices(results::add);
        // Lets the bind window open before the phone is bound.
        GameRun.idle();
        bindPhone(game, "13600136000", true);
        GameRun.waitUntil(() -> Screen.byId("content_tip") != null);
        assertTrue(((TextView) Screen.byId("content_tip")).getText().toString().contains("136****6000"));
        CGAccount.getInstance().showClearLoginStatusAllDevices(results::add);
        // A call while the first flow is still open is answered at once with CGFunctionExecuting,
        // the result at index 1.
        assertEquals(CGError.CGFunctionExecuting, results.get(1));

        Screen.tap("dd_get_verify");
        GameRun.waitUntil(() -> game.server.smsCode("13600136000") != null);
        String code = game.server.smsCode("13600136000");
        // Types a code that surely differs from the sent one: 1111 if the sent code is 0000, else
        // 0000.
        Screen.type("code_et", code.equals("0000") ? "1111" : "0000");
        Screen.tap("dd_account_sms_large_login_button");
        waitForToast("验证码不正确");
        Screen.type("code_et", code);
        Screen.tap("dd_account_sms_large_login_button");
        GameRun.waitUntil(() -> Screen.byId("green_button") != null);
        Screen.tap("green_button");
        // The confirmed flow reports once: three results in all, the third null for success.
        assertEquals(3, results.size());
        assertEquals(null, results.get(2));
        // The other device's key now fails its check, while the current key still passes.
        assertTrue(!sessionChecks(otherKey) && sessionChecks(ContextConstantUtils.getSessionKey()));

        CGAccount.getInstance().showClearLoginStatusAllDevices(results::add);
        GameRun.waitUntil(() -> Screen.byId("content_tip") != null);
        Screen.tap("com_funplus_sdk_account_close_button");
        // Closing the window reports CGUserCancelled as the fourth result.
        assertEquals(CGError.CGUserCancelled, results.get(3));
    }
}
