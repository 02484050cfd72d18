/*
 * Drives the account module through a launched game and its local game server, checking how
 * account info reaches the game. Asked for before login it gives UserNotLoggedIn; after a Douyin
 * login it comes to the info callback and on request; bind info goes to the delegate; and a phone
 * login gives the mobile masked.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.social.douyin.douyinapi.DouYinEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {

    @Test
    public void accountInfoReachesTheGame() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        List<CGAccountInfo> infos = new ArrayList<CGAccountInfo>();
        List<CGError> errors = new ArrayList<CGError>();
        // Before login only the error is recorded; the info is ignored.
        CGAccount.getInstance().getAccountInfo((info, error) -> errors.add(error));
        assertEquals(List.of(CGError.UserNotLoggedIn), errors);
        // Logged out, bindSocialInfo tells the delegate nothing, even after the main looper runs.
        CGAccount.getInstance().bindSocialInfo(true);
        GameRun.idle();
        assertEquals(List.of(), delegate.calls);

        // The callback set here is called on later logins, giving infos its first entry after the
        // Douyin login.
        CGAccount.getInstance().setAccountInfoCallback((info, error) -> infos.add(info));
        CGAccount.getInstance().login(CGAccountType.DouYin);
        // Login starts the Douyin authorisation activity; the test builds DouYinEntryActivity from
        // that started intent to deliver the answer.
        Robolectric.buildActivity(DouYinEntryActivity.class, shadowOf(game.activity().getApplication()).getNextStartedActivity()).setup();
        GameRun.waitUntil(() -> infos.size() == 1);
        String fpid = delegate.session.getFpid();
        assertEquals(fpid, infos.get(0).getFpid());
        assertEquals(CGAccountType.DouYin, infos.get(0).getSocialDetail().get(0).getType());

        CGAccount.getInstance().getAccountInfo((info, error) -> {
            infos.add(info);
            errors.add(error);
        });
        GameRun.waitUntil(() -> infos.size() == 2);
        assertEquals(fpid, infos.get(1).getFpid());
        assertNull(errors.get(1));

        CGAccount.getInstance().bindSocialInfo(true);
        // One delegate call came from the login, so the bind result is the second.
        GameRun.waitUntil(() -> delegate.calls.size() == 2);
        assertEquals("onBindSocialInfo true", delegate.calls.get(1));
        // The bound douyin entry carries exactly one field.
        assertEquals(1, delegate.socialDetail.getJSONObject(0).getJSONObject("douyin").length());

        // A phone login on the login window: the game is told the bound mobile, masked.
        CGAccount.getInstance().logout();
        // Logging out first lets the phone login start from the login window.
        Screen.showLogin();
        Screen.type("dd_enter_phone_et", "13912345678");
        Screen.tap("dd_get_verify");
        // The server holds a code only once the SMS request arrives, so the code is typed after
        // waiting for it.
        GameRun.waitUntil(() -> game.server.smsCode("13912345678") != null);
        Screen.tap("checked_iv");
        Screen.type("code_et", game.server.smsCode("13912345678"));
        Screen.tap("dd_account_sms_large_login_button");
        GameRun.waitUntil(() -> infos.size() == 3);
        // The third info belongs to the phone user: 13912345678 is masked to 139****5678.
        assertEquals("139****5678", infos.get(2).getMobile());
    }
}
