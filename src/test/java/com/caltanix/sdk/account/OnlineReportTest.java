/*
 * Checks the online heartbeat. The server counts beats per reporter, and the game times each next
 * beat five minutes on. Beats go out only while monitoring is on, the activity is started and a
 * player is logged in. Some steps hold the server's monitor with synchronized, so the test can
 * turn monitoring off or restart the activity while a beat waits for its reply. Thread.sleep then
 * gives any stray beat time to arrive before counts are read.
 */
package com.caltanix.sdk.account;

import android.provider.Settings;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OnlineReportTest {

    private static int beats(GameRun game, String reporter) {
        JsonObject report = game.server.onlineReport(reporter);
        // No report yet counts as zero beats.
        return report == null ? 0 : report.get("beats").getAsInt();
    }

    private static String newGuest() throws InterruptedException {
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
        Screen.minutesPass(1);
        return CGAccount.getInstance().getSession().getFpid();
    }

    /** The server kept that many reports of the player, and the game timed the next one. */
    private static void reported(GameRun game, String reporter, int beats) throws InterruptedException {
        // Both must hold together, so a count read before the next beat is timed does not pass.
        GameRun.waitUntil(() -> beats(game, reporter) == beats && Screen.timerIn(5));
    }

    @Test
    public void onlineReportsWhileTheGameIsStartedAndLoggedIn() throws Exception {
        GameRun game = GameRun.launch();
        // Gives the device a set ANDROID_ID before any report.
        Settings.Secure.putString(game.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4086");
        CGAccount.getInstance().setDelegate(new Delegate());
        String guest = newGuest();

        CGAccount.getInstance().userOnlineMonitor(true);
        // Turning monitoring on reports once without waiting for time to pass.
        reported(game, guest, 1);
        Screen.minutesPass(5);
        reported(game, guest, 2);

        // While stopped the game sends nothing, even across ten minutes.
        game.controller.pause().stop();
        Screen.minutesPass(10);
        GameRun.idle();
        assertEquals(2, beats(game, guest));
        game.controller.start().resume();
        // Resuming reports again without time passing.
        reported(game, guest, 3);

        CGAccount.getInstance().userOnlineMonitor(false);
        Screen.minutesPass(10);
        GameRun.idle();
        assertEquals(3, beats(game, guest));

        // Turned off while its first report is on its way (the server answers after the block):
        // the reply times no next one.
        synchronized (game.server) {
            CGAccount.getInstance().userOnlineMonitor(true);
            GameRun.idle();
            CGAccount.getInstance().userOnlineMonitor(false);
        }
        GameRun.waitUntil(() -> beats(game, guest) == 1);
        // The sleeps give any beat timed by the late reply the chance to arrive before the count
        // is checked.
        Thread.sleep(500);
        Screen.minutesPass(10);
        Thread.sleep(500);
        assertEquals(1, beats(game, guest));

        // The game comes back while a heartbeat is on its way: one heartbeat runs on, not two.
        CGAccount.getInstance().userOnlineMonitor(true);
        reported(game, guest, 2);
        synchronized (game.server) {
            Screen.minutesPass(5);
            // A full stop and restart while the timed beat waits at the server. The count goes
            // from 2 to 4, one from the timed beat and one from the resume, and the next five
            // minutes then add exactly one.
            game.controller.pause().stop().start().resume();
        }
        reported(game, guest, 4);
        Screen.minutesPass(5);
        reported(game, guest, 5);
        Thread.sleep(500);
        assertEquals(5, beats(game, guest));
        CGAccount.getInstance().userOnlineMonitor(false);

        // The config's enable_user_online_monitor starts it at login; logout stops it for good.
        CGAccount.getInstance().initialize(new JSONObject(CGAccount.getInstance().getModuleConfig().toString()).put("enable_user_online_monitor", true));
        CGAccount.getInstance().logout();
        String other = newGuest();
        reported(game, other, 1);
        CGAccount.getInstance().logout();
        game.controller.pause().stop();
        Screen.minutesPass(2);
        game.controller.start().resume();
        Screen.minutesPass(5);
        GameRun.idle();
        Thread.sleep(500);
        GameRun.idle();
        // Nothing was reported under the key built from the stored guid.
        assertNull(game.server.onlineReport("user:" + LocalStorageUtils.retrieve(game.activity(), "guid", null)));
        // Logout held the new guest at one beat, and the later resume did not start it again.
        assertEquals(1, beats(game, other));
        assertNotEquals(guest, other);
    }
}
