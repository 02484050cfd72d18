/*
 * Starts the SDK and hands Android callbacks on to the modules. onCreate reads a JSON config
 * asset, fills ContextConstantUtils, and creates and initialises each module listed in MODULES
 * whose config section exists. It also registers one application-wide lifecycle listener. That
 * listener keeps a count of started activities for the foreground flag and passes start, resume,
 * pause, stop and destroy of the game activity to each module. Activity and permission results go
 * to every module no matter which module made the request.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry: the game's launch activity hands it its start and its results. It reads the
 * SDK config, starts each module with its section and hands the game activity's lifecycle on to
 * the modules.
 */
public class CGSdk {

    private static final String LOG_TAG = CGSdk.class.getSimpleName();
    /**
     * The file is opened from the APK's assets and read as UTF-8 JSON.
     */
    private static final String CONFIG_ASSET = "cgsdk_config.json";
    /** Config section and module class, in start order. */
    private static final String[][] MODULES = {
            {"bi", "com.caltanix.sdk.bi.CGBi"},
            {"caffeine", "com.caltanix.sdk.caffeine.CGCaffeine"},
            {"marketing", "com.caltanix.sdk.marketing.CGMarketing"},
            {"social", "com.caltanix.sdk.social.CGSocial"},
            {"account", "com.caltanix.sdk.account.CGAccount"},
            {"payment", "com.caltanix.sdk.payment.CGPayment"},
    };

    /**
     * This list is cleared on each onCreate and filled only by onCreate.
     */
    private static final List<BaseModule> modules = new ArrayList<BaseModule>();
    private static Activity gameActivity;
    private static Application lifecycleApplication;
    /**
     * This counts started activities of the whole application, not only the game activity.
     */
    private static int startedActivities;

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        JSONObject config = readConfig(activity);
        // The context is set before the module loop, so every module's initialize already sees the
        // game id, the config and the activity. Without a config, game_id and game_key are null
        // and the environment falls back to "production".
        ContextConstantUtils.init(activity, config.optString("game_id", null), config.optString("game_key", null));
        ContextConstantUtils.setConfigParams(config);
        RuntimeConstantsUtils.setEnvironment(config.optString("environment", "production"));
        gameActivity = activity;
        watchLifecycle(activity.getApplication());
        // Clearing the list stops a second onCreate from listing the modules twice.
        modules.clear();
        for (String[] module : MODULES) {
            JSONObject section = config.optJSONObject(module[0]);
            // A module whose section is missing from the config is neither created nor listed. An
            // empty config therefore starts no module.
            if (section == null) {
                continue;
            }
            try {
                BaseModule instance = (BaseModule) ReflectionUtils.invokeStaticMethod(module[1], "getInstance", null);
                // The module is added before initialize runs. One whose initialize throws still
                // stays in the list and gets every callback, with isModuleInitialized left false.
                modules.add(instance);
                instance.initialize(section);
            } catch (Exception e) {
                // A failure is logged and the loop goes on, so one bad module does not stop the
                // ones after it.
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "module " + module[0] + " failed to start: " + e);
            }
        }
    }

    /**
     * The activity argument is not used, and each module receives every result.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (BaseModule module : getModules()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseModule module : getModules()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The started modules. */
    static List<BaseModule> getModules() {
        // A copy is returned, so a loop over the modules is not disturbed if onCreate clears and
        // refills the list during it.
        return new ArrayList<BaseModule>(modules);
    }

    private static JSONObject readConfig(Activity activity) {
        try (InputStream in = activity.getAssets().open(CONFIG_ASSET)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "no SDK config " + CONFIG_ASSET + ": " + e);
            // A missing or unparsable asset gives an empty config instead of an exception.
            return new JSONObject();
        }
    }

    /** The game activity's lifecycle goes on to the modules; any started activity means the app is in front. */
    private static void watchLifecycle(Application application) {
        // The listener is registered only once for each Application, so calling onCreate again
        // does not add a second one.
        if (application == lifecycleApplication) {
            return;
        }
        lifecycleApplication = application;
        startedActivities = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts a new activity before it stops the old one. Opening an SDK
                // activity over the game therefore goes 1→2→1 and never reaches 0, so the app
                // stays in the foreground.
                startedActivities++;
                ContextConstantUtils.setIsAppInForeground(true);
                // Other activities only change the count; modules are told only about the game
                // activity.
                if (activity == gameActivity) {
                    for (BaseModule module : getModules()) {
                        module.onStart();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == gameActivity) {
                    for (BaseModule module : getModules()) {
                        module.onResume();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == gameActivity) {
                    for (BaseModule module : getModules()) {
                        module.onPause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                ContextConstantUtils.setIsAppInForeground(startedActivities > 0);
                if (activity == gameActivity) {
                    for (BaseModule module : getModules()) {
                        module.onStop();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == gameActivity) {
                    for (BaseModule module : getModules()) {
                        module.onDestroy();
                    }
                    // Both references are cleared, so getCurrentActivity gives null and
                    // getActiveContext falls back to the application.
                    gameActivity = null;
                    ContextConstantUtils.setCurrentActivity(null);
                }
            }
        });
    }
}
