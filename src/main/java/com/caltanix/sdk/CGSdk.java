package com.caltanix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The SDK's entry: the game's launch activity hands it its start and its results.
 */
public class CGSdk {

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextConstantUtils.init(activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
