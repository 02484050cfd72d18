/*
 * Plays one long anti-addiction scenario through the launched game, with a UnityCallback
 * collecting each result sent to the game in order. An unverified Douyin player gets isPlayable 0
 * with error 2305. After verifying as a minor, heartbeats every five minutes count played minutes
 * on the server, pausing the activity holds the timer, results report the minutes left, and error
 * 2501 comes once the hour is spent. A verified adult may then play, and an unverified guest hears
 * nothing unless enable_show_guest_limit is set.
 */
package com.caltanix.sdk.account;


import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.unity3d.CGCNAntiAddictionWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static com.caltanix.sdk.account.SocialBindTest.douyinAnswers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {

    /** The server counted the heartbeat and the game scheduled the next one, five minutes on. */
    private static void heartbeatAnswered(GameRun game, String fpid, int played) throws InterruptedException {
        // Waits for both: the server's count reaching the expected minutes and a five-minute timer
        // pending, so the next minutesPass starts a fresh interval.
        GameRun.waitUntil(() -> game.server.playedMinutes(fpid) == played && Screen.timerIn(5));
    }

    /** The last anti-addiction result the game got: isPlayable and its message. */
    private static JSONObject lastCheck(UnityCallback unity) throws Exception {
        // Results are appended in arrival order, so the last is the newest.
        JSONObject result = unity.results.get(unity.results.size() - 1);
        // Fails when the newest result is another callback, such as the real-name success.
        assertEquals("OnAntiAddictioncCallable", result.getString("callbackFunctionName"));
        return result;
    }

    private static void verify(String idCard) throws Exception {
        // Opens the real-name window; the name and id number are typed and submitted with the
        // button id the login windows use.
        CGCNAntiAddictionWrapper.ShowRealNameAuthentication(2);
        GameRun.idle();
        Screen.type("dd_name_et", "李四");
        Screen.type("dd_id_et", idCard);
        Screen.tap("dd_account_sms_large_login_button");
    }

    @Test
    public void theChecksAfterLoginAndTheMinorsPlayTime() throws Exception {
        GameRun game = GameRun.launch();
        UnityCallback unity = new UnityCallback();
        CGCNAntiAddictionWrapper.setDelegate(unity);
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);

        // An unverified Douyin player is asked to verify.
        DouYinOpenApi.signedInUser = "抖音少年";
        CGAccount.getInstance().login(CGAccountType.DouYin);
        douyinAnswers(game);
        GameRun.waitUntil(() -> unity.results.size() == 1);
        assertEquals(0, lastCheck(unity).getInt("isPlayable"));
        // The message is JSON whose error field is itself a JSON string, hence two parses to reach
        // the code.
        assertEquals(2305, new JSONObject(new JSONObject(lastCheck(unity).getString("message")).getString("error")).getInt("code"));

        // Verified as a minor: the heartbeat starts and its first answer gives the minutes left.
        verify("110101201501011234");
        // A notice for minors appears and is closed with quick_login; results two and three
        // follow, the newest giving 60 minutes left.
        GameRun.waitUntil(() -> Screen.byText("未成年提示") != null);
        Screen.tap("quick_login");
        GameRun.waitUntil(() -> unity.results.size() == 3);
        assertEquals("60", new JSONObject(lastCheck(unity).getString("message")).getString("duration"));
        String fpid = delegate.session.getFpid();

        // Paused two minutes into an interval, the heartbeat waits; resumed, it comes three minutes later.
        Screen.minutesPass(2);
        // Trace: two minutes played, then ten minutes paused do not run the timer; after resume
        // two more make four of five, so the count is still 0, and the fifth minute brings the
        // first heartbeat, counted as 5.
        game.controller.pause();
        Screen.minutesPass(10);
        game.controller.resume();
        Screen.minutesPass(2);
        assertEquals(0, game.server.playedMinutes(fpid));
        Screen.minutesPass(1);
        heartbeatAnswered(game, fpid, 5);

        // Nine more intervals bring the count to 50, each waiting for the server and the next
        // timer.
        for (int played = 10; played <= 50; played += 5) {
            Screen.minutesPass(5);
            heartbeatAnswered(game, fpid, played);
        }
        // At 50 counted minutes a fourth result gives 10 minutes left.
        GameRun.waitUntil(() -> unity.results.size() == 4);
        assertEquals("10", new JSONObject(lastCheck(unity).getString("message")).getString("duration"));
        Screen.minutesPass(5);
        heartbeatAnswered(game, fpid, 55);
        // By the heartbeat at 55 a fifth result has already arrived.
        assertEquals(5, unity.results.size());
        Screen.minutesPass(5);
        GameRun.waitUntil(() -> unity.results.size() == 6);
        // The next interval uses up the hour: the sixth result carries error 2501.
        assertEquals(2501, new JSONObject(new JSONObject(lastCheck(unity).getString("message")).getString("error")).getInt("code"));
        Screen.minutesPass(5);
        GameRun.idle();
        // Five more minutes add nothing: the count stays at 60, so no heartbeat is counted past
        // the limit.
        assertEquals(60, game.server.playedMinutes(fpid));

        // A verified adult may play.
        CGAccount.getInstance().logout();
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
        verify("110101199001011234");
        // For the adult, the seventh result is the real-name success and the eighth lets the
        // player in, with no error in its message.
        GameRun.waitUntil(() -> unity.results.size() == 8);
        assertEquals("OnRealNameAuthSuccess", unity.results.get(6).getString("callbackFunctionName"));
        assertEquals(1, lastCheck(unity).getInt("isPlayable"));
        assertFalse(lastCheck(unity).getString("message").contains("error"));

        // An unverified guest hears nothing, unless the config sets enable_show_guest_limit.
        CGAccount.getInstance().logout();
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
        Screen.minutesPass(1);
        // A minute on, there are still eight results: the unverified guest got no check.
        assertEquals(8, unity.results.size());
        CGAccount.getInstance().logout();
        // The config is copied through its string form before enable_show_guest_limit is added, so
        // the module's current config object is left as it was, then the module is initialised
        // with the copy.
        CGAccount.getInstance().initialize(new JSONObject(CGAccount.getInstance().getModuleConfig().toString()).put("enable_show_guest_limit", true));
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> unity.results.size() == 9);
        // With the flag set, the new guest gets isPlayable 0.
        assertEquals(0, lastCheck(unity).getInt("isPlayable"));
    }
}
