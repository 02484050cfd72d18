package com.caltanix.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /** Whether the app holds the permission; nothing is asked of the player. */
    public static boolean checkPermission(Activity activity, String permission) {
        // Any answer other than PERMISSION_GRANTED, denied included, gives false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
