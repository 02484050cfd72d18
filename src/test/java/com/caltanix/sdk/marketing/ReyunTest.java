/*
 * Launches the game and checks the Reyun init parameters taken from the SDK config. It then sends
 * events through the Unity wrapper and the CGDataControl account hooks, and checks the report
 * strings that Tracking recorded. Register and login reports are delayed: a login logged right
 * after a new user is not reported until the main looper is advanced.
 */
package com.caltanix.sdk.marketing;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.unity3d.CGReyunWrapper;
import com.reyun.tracking.sdk.InitParameters;
import com.reyun.tracking.sdk.Tracking;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReyunTest {

    @Test
    public void trackingStartsFromTheConfigAndTheGamesEventsReachIt() throws Exception {
        GameRun game = GameRun.launch();
        InitParameters parameters = Tracking.getInitParameters();
        assertEquals("reyun-key-2001", parameters.appKey);
        assertEquals("cg_official", parameters.channelId);
        // No OAID has been loaded here, so oaid stays null and the certificate asset name is set
        // instead.
        assertNull(parameters.oaid);
        assertEquals("com.unity3d.player.cert.pem", parameters.assetFileName);
        assertTrue(Tracking.isDebugMode());

        JSONObject attribution = new JSONObject(CGReyunWrapper.getAttributionInfo());
        assertEquals("cg_official", attribution.getString("channel_id"));

        CGReyunWrapper.trackEvent("tutorial_done");
        // The event's JSON properties are turned into the report text. The empty "map" value is
        // dropped, which leaves {level=5}.
        CGReyunWrapper.traceEvent("level_up", "{\"level\":\"5\",\"map\":\"\"}");
        assertTrue(Tracking.reported.contains("event tutorial_done"));
        assertTrue(Tracking.reported.contains("event level_up {level=5}"));

        CGDataControl.logNewUser("fp-new");
        CGDataControl.logUserLogin("fp-new");
        assertFalse(Tracking.reported.contains("login fp-new"));
        // Advancing the main looper by five seconds releases the held register and login reports,
        // in that order of logging.
        shadowOf(game.activity().getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Tracking.reported.contains("register fp-new"));
        assertTrue(Tracking.reported.contains("login fp-new"));
    }
}
