package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * The SDK's global context: the application and the activity in front, set up by CGSdk.
 */
public class ContextConstantUtils {

    private static Application application;
    private static Activity currentActivity;

    static void init(Activity activity) {
        application = activity.getApplication();
        currentActivity = activity;
    }

    public static Application getApplication() {
        return application;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The activity in front, or the application when there is none. */
    public static Context getActiveContext() {
        return currentActivity != null ? currentActivity : application;
    }
}
