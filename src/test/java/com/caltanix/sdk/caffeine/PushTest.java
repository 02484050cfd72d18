/*
 * Tests the push client from launch to delivery. It covers token registration after a login, a
 * refused token, notifications given to the dispatch receiver or tapped through
 * CGTramolineActivity, open events sent to the fake analytics server, and the result from the
 * notification settings screen. Each test launches the game in setUp, waits for the push manager's
 * register id, and closes the run in tearDown. The listener writes every callback into calls as
 * one string, so a test can compare the exact sequence. Open events are found by campaign id so
 * that events from other taps are ignored.
 */
package com.caltanix.sdk.caffeine;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.caffeine.tpush.CGTramolineActivity;
import com.caltanix.sdk.caffeine.tpush.DDPushManager;
import com.caltanix.sdk.caffeine.tpush.receiver.DispatchNotificationReceiver;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushConfig;
import com.unity3d.player.DDUnityLaunchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Replaced by closingTheGameDropsTheListener, which relaunches after closing, so tearDown
     * always has a live run to close.
     */
    private GameRun game;
    /**
     * Each listener callback becomes one string; onPushRegisterReady(true, token), for example,
     * becomes "ready true " followed by the token, and tests match these exactly.
     */
    private final List<String> calls = new ArrayList<String>();

    private final CGCaffeine.OnReceivePushNotificationListener listener = new CGCaffeine.OnReceivePushNotificationListener() {
        @Override
        public void onNotificationAuthorizationStatus(boolean isEnabled) {
            calls.add("authorization " + isEnabled);
        }

        @Override
        public void onPushNotificationClickBack(String msg) {
            calls.add("click " + msg);
        }

        @Override
        public void onReceivePushNotification(String msg, boolean isBackground, String msgId) {
            calls.add("receive " + msg + " " + msgId);
        }

        @Override
        public void onPushRegisterReady(boolean success, String pushToken) {
            calls.add("ready " + success + " " + pushToken);
        }
    };

    @Before
    public void setUp() throws Exception {
        game = GameRun.launch();
        // Tests read the register id as the expected token, so it must be set before any test body
        // runs.
        GameRun.waitUntil(() -> DDPushManager.getInstance().getRegisterId() != null);
    }

    @After
    public void tearDown() {
        game.close();
    }

    private static String newUser() {
        // A random id for each call keeps every test's user distinct on the fake server.
        return "fp-" + UUID.randomUUID();
    }

    /**
     * Builds the notification extra; the push_id is derived from the campaign id, so c-open gives
     * push-c-open, which the open event must echo.
     */
    private static String notification(String payload, String campaignId) throws Exception {
        return new JSONObject().put("package_name", "com.unity3d.player").put("payload", payload)
                .put("campaign_id", campaignId).put("push_id", "push-" + campaignId).toString();
    }

    /**
     * Collects open events for one campaign in the server's order, skipping every other event name
     * and campaign.
     */
    private List<JsonObject> openEvents(String campaignId) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject event : game.server.events()) {
            JsonObject properties = event.getAsJsonObject("properties");
            if ("open".equals(event.get("event").getAsString()) && campaignId.equals(properties.get("campaign_id").getAsString())) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * A null notification leaves the extra out entirely, which is the empty-tap case.
     */
    private ActivityController<CGTramolineActivity> tap(String notification) {
        Intent intent = new Intent(game.activity(), CGTramolineActivity.class);
        if (notification != null) {
            intent.putExtra("notification", notification);
        }
        return Robolectric.buildActivity(CGTramolineActivity.class, intent).setup();
    }

    @Test
    public void aLoggedInUsersTokenIsRegisteredWithTheServer() throws Exception {
        String token = DDPushManager.getInstance().getRegisterId();
        String user = newUser();
        game.server.addUser(user);
        CGCaffeine.registerPushNotificationListener(listener);
        CGDataControl.logUserLogin(user);
        // Registration and the ready callback both follow the login; the newest registration on
        // the server belongs to this user.
        GameRun.waitUntil(() -> calls.contains("ready true " + token));

        JsonObject registration = game.server.pushRegistrations().get(game.server.pushRegistrations().size() - 1);
        assertEquals(user, registration.get("funplus_id").getAsString());
        assertEquals(token, registration.get("push_token").getAsString());
        assertEquals("2001", registration.get("game_id").getAsString());
        assertEquals("mi-app-2001", XGPushConfig.get("miPushAppId"));
    }

    @Test
    public void aConfiguredServerUrlStaysAfterTheDomainCheck() throws Exception {
        // Re-initializes with the current register URL and a domain list holding only that URL's
        // root.
        String serverUrl = CGCaffeine.getInstance().getRegisterUrl();
        String otherDomain = URI.create(serverUrl).resolve("/").toString();
        CGCaffeine.getInstance().initialize(new JSONObject().put("caffeine_server_url", serverUrl)
                .put("mobile_domain_list", new JSONArray().put(otherDomain)).put("adapters", new JSONArray()));
        // The pause and idle let the domain check run before the login that follows.
        Thread.sleep(300);
        GameRun.idle();

        String token = DDPushManager.getInstance().getRegisterId();
        String user = newUser();
        game.server.addUser(user);
        CGCaffeine.registerPushNotificationListener(listener);
        CGDataControl.logUserLogin(user);
        GameRun.waitUntil(() -> calls.contains("ready true " + token) || calls.contains("ready false " + token));
        // Exactly one ready callback, and it is the success: the configured URL still reaches the
        // server after the check.
        assertEquals(List.of("ready true " + token), calls);
    }

    @Test
    public void theServerRefusingTheTokenTellsTheGame() throws Exception {
        String token = DDPushManager.getInstance().getRegisterId();
        int registered = game.server.pushRegistrations().size();
        CGCaffeine.registerPushNotificationListener(listener);
        // This user was never added to the fake server, so the token is refused: the listener gets
        // ready false, and the server stores no new registration.
        CGDataControl.logUserLogin(newUser());
        GameRun.waitUntil(() -> calls.contains("ready false " + token));
        assertEquals(registered, game.server.pushRegistrations().size());
    }

    @Test
    public void aPushTappedBeforeTheListenerIsHandedToItOnce() throws Exception {
        Context context = game.activity();
        Intent broadcast = new Intent(context, DispatchNotificationReceiver.class).putExtra("notification", notification("level up", "c-saved"));
        // Dispatched with no listener registered, the notification is kept, and the launch
        // activity is started.
        new DispatchNotificationReceiver().onReceive(context, broadcast);
        Intent launcher = shadowOf(game.activity().getApplication()).getNextStartedActivity();
        assertEquals(DDUnityLaunchActivity.class.getName(), launcher.getComponent().getClassName());

        CGCaffeine.registerPushNotificationListener(listener);
        // Registering twice hands over the kept notification only once.
        CGCaffeine.registerPushNotificationListener(listener);
        assertEquals(List.of("receive google level up"), calls);
    }

    @Test
    public void aTapGivesTheListenerThePayloadStartsTheGameAndReportsTheOpen() throws Exception {
        String user = newUser();
        // A saved recent user id lets the open event be sent straight away and attributed to that
        // user.
        LocalStorageUtils.save(game.activity(), "CONTEXT_UTILS_RECENTLY_USERID", user);
        CGCaffeine.registerPushNotificationListener(listener);
        ActivityController<CGTramolineActivity> tap = tap(notification("gift", "c-open"));

        assertEquals(List.of("receive google gift"), calls);
        Intent launcher = shadowOf(tap.get()).getNextStartedActivity();
        assertEquals(DDUnityLaunchActivity.class.getName(), launcher.getComponent().getClassName());
        GameRun.waitUntil(() -> !openEvents("c-open").isEmpty());
        JsonObject event = openEvents("c-open").get(0);
        assertEquals(user, event.get("user_id").getAsString());
        assertEquals("push-c-open", event.getAsJsonObject("properties").get("push_id").getAsString());
        // The trampoline finishes itself after starting the game.
        GameRun.waitUntil(() -> tap.get().isFinishing());
    }

    @Test
    public void aTapWithNoUserIsQueuedAndReportedAtLogin() throws Exception {
        // With no recent user id, the open goes to the TpushCustomIds file instead of the server;
        // the sleep and idle leave time for a send, so the empty check means none happened.
        LocalStorageUtils.wipe(game.activity(), "CONTEXT_UTILS_RECENTLY_USERID");
        tap(notification("gift", "c-queued"));
        GameRun.waitUntil(() -> game.activity().getFileStreamPath("TpushCustomIds").exists());
        Thread.sleep(300);
        GameRun.idle();
        assertTrue(openEvents("c-queued").isEmpty());

        String user = newUser();
        LocalStorageUtils.save(game.activity(), "CONTEXT_UTILS_RECENTLY_USERID", user);
        // Logging in sends the queued open.
        CGDataControl.logUserLogin(user);
        GameRun.waitUntil(() -> !openEvents("c-queued").isEmpty());
    }

    @Test
    public void closingTheGameDropsTheListener() throws Exception {
        CGCaffeine.registerPushNotificationListener(listener);
        // Once the game is closed the listener is not called; the payload is stored under the
        // package name's push key instead.
        game.close();
        new DispatchNotificationReceiver().onReceive(game.activity(), new Intent().putExtra("notification", notification("late", "c-late")));
        assertTrue(calls.isEmpty());
        assertEquals("late", LocalStorageUtils.retrieve(game.activity(), "com.unity3d.player_push", null));
        // Relaunches so tearDown closes a live run.
        game = GameRun.launch();
    }

    @Test
    public void aTapWithAnEmptyNotificationOnlyStartsTheGame() throws Exception {
        ActivityController<CGTramolineActivity> tap = tap(null);
        Activity trampoline = tap.get();
        assertEquals(DDUnityLaunchActivity.class.getName(), shadowOf(trampoline).getNextStartedActivity().getComponent().getClassName());
        GameRun.waitUntil(trampoline::isFinishing);
        // An empty tap stores nothing under the null_push key and writes no queue file.
        assertNull(LocalStorageUtils.retrieve(trampoline, "null_push", null));
        assertFalse(trampoline.getFileStreamPath("TpushCustomIds").exists());
    }

    @Test
    public void returningFromTheNotificationSettingsTellsWhetherNotificationsAreOn() {
        CGCaffeine.registerPushNotificationListener(listener);
        NotificationManager manager = (NotificationManager) game.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        Intent settings = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Two results come back from the settings screen under different request codes, with
        // notifications off for the first and on for the second; only authorization false is
        // recorded.
        game.activity().startActivityForResult(settings, 11334);
        shadowOf(game.activity()).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(manager).setNotificationsEnabled(true);
        game.activity().startActivityForResult(settings, 11333);
        shadowOf(game.activity()).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(List.of("authorization false"), calls);
        // By now the SDK's notification channel has been created.
        assertNotNull(manager.getNotificationChannel("cg_notification_ch_id"));
    }
}
