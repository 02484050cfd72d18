/*
 * Reports memory in bytes and the API level, querying the ActivityManager of Unity's current
 * activity, which must be set before any memory method runs.
 */
package com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class SystemHelper
{
    public static long GetTotalMemory()
    {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }
    public static long GetAvailMemory()
    {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        return memInfo.availMem;
    }
    public static long GetUsageMemory()
    {
        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only this process's pid is asked for, so the array holds at most one entry; an empty
        // result gives 0.
        Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        if(memInfo.length > 0)
        {
            // Total PSS is in kilobytes
            return memInfo[0].getTotalPss() * 1024L;
        }
        return 0;
    }
    public static int GetAPILevel()
    {
        return Build.VERSION.SDK_INT;
    }
}
