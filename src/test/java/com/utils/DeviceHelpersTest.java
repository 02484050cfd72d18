/*
 * Checks the static device helpers against system state that Robolectric lets a test set: locales
 * through the Locale and LocaleList defaults, memory figures on the ActivityManager shadow, disk
 * figures registered with ShadowStatFs, and a restart that starts the launcher again and exits.
 * The memory test first asserts that creating the launcher activity sets
 * UnityPlayer.currentActivity, the activity whose ActivityManager then receives the figures.
 * Utils.Init is called before RestartActivity, and ExitTrap returns the exit status instead of
 * ending the run.
 */
package com.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.LocaleList;

import com.unity3d.player.DDUnityLaunchActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    @Test
    public void localeHelperReadsTheDeviceLocalesAndFallsBackToTheDefault() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        LocaleList.setDefault(new LocaleList(Locale.CHINA, Locale.US));
        assertEquals("zh", LocaleHelper.GetLocaleDefaultLanguage());
        // Index 1 of the list [zh_CN, en_US] is en_US, giving language en and country US.
        assertEquals("en", LocaleHelper.GetLanguageByOS(1));
        assertEquals("US", LocaleHelper.GetCountryByOS(1));
        // Past the end of the device's list: the default locale.
        assertEquals("zh", LocaleHelper.GetLanguageByOS(5));
        assertEquals("CN", LocaleHelper.GetCountryByOS(5));
    }

    @Test
    public void systemHelperAndUtilsReportTheDevicesMemoryAndDisk() {
        Activity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        assertEquals(activity, UnityPlayer.currentActivity);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 6 << 30 is 6 GiB and 2 << 30 is 2 GiB, both needing long arithmetic.
        memoryInfo.totalMem = 6L << 30;
        memoryInfo.availMem = 2L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        assertEquals(6L << 30, SystemHelper.GetTotalMemory());
        assertEquals(2L << 30, SystemHelper.GetAvailMemory());
        assertEquals(35, SystemHelper.GetAPILevel());

        // 3,000,000 free blocks of 4 KiB: more bytes than an int holds.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4_000_000, 3_000_000, 3_000_000);
        // 3,000,000 available blocks times 4096 bytes is 12,288,000,000, which the helper must
        // return as a long.
        assertEquals(3_000_000L * 4096, Utils.GetAvailableDiskSize());
    }

    @Test
    public void restartActivityRelaunchesTheGameInANewTaskAndExits() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        Utils.Init(context, activity);
        // The restart ends with exit status 0, which ExitTrap returns.
        assertEquals(Integer.valueOf(0), ExitTrap.exitStatusOf(Utils::RestartActivity));
        // The started intent is read from the application's shadow, not the activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DDUnityLaunchActivity.class.getName(), started.getComponent().getClassName());
        // CLEAR_TASK and NO_ANIMATION must both be set on the relaunch intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
    }
}
