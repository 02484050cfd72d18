package com.caltanix.sdk;

import android.os.Looper;

import com.unity3d.player.DDUnityLaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game as its player starts it: the game-server stand-in on loopback and the launch activity. */
public final class GameRun {

    public final GameServer server;
    public final ActivityController<DDUnityLaunchActivity> controller;

    private GameRun(GameServer server, ActivityController<DDUnityLaunchActivity> controller) {
        this.server = server;
        this.controller = controller;
    }

    public static GameRun launch() throws Exception {
        String config;
        // The server is started from the same config file the SDK reads, so both agree on
        // endpoints and settings.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cgsdk_config.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        GameServer server = GameServer.start(config);
        // setup drives the activity through create, start, resume and visible.
        ActivityController<DDUnityLaunchActivity> controller = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        // Runs work the launch posted to the main looper before the test goes on.
        idle();
        return new GameRun(server, controller);
    }

    public DDUnityLaunchActivity activity() {
        return controller.get();
    }

    /** The player leaves the game: the launch activity is destroyed. */
    public void close() {
        controller.pause().stop().destroy();
    }

    public static void idle() {
        // Runs every task already queued on the main looper, then returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app waits for its servers. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10 s wall-clock limit. The sleep lets server threads answer, and idle delivers the
        // callbacks they post to the main thread.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }
}
