/*
 * Keeps a Context and Activity from Init, reports free space on the data partition, and relaunches
 * the app. Init must run before RestartActivity.
 */
package com.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

public class Utils {
    private static Context ms_context = null;
    private static Activity ms_activity = null;

    public static void Init(Context context, Activity activity)
    {
        ms_context = context;
        ms_activity = activity;
    }

    public static long GetAvailableDiskSize()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availBlocks = stat.getAvailableBlocks();
        // Free bytes are block size times available blocks, e.g. 4096 × 250,000 = 1,024,000,000;
        // both values are held as long before multiplying.
        return blockSize * availBlocks;
    }
    public static void RestartActivity()
    {
        PackageManager pManager = ms_context.getPackageManager();
        Intent intent = pManager.getLaunchIntentForPackage(ms_context.getPackageName());
        ComponentName componentName = intent.getComponent();
        // The restart intent clears the existing task and starts the launcher activity as its new
        // root.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ms_context.startActivity(mainIntent);
        // Kill the old process
        System.exit(0);
    }
}
