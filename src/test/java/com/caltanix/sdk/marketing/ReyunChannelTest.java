/*
 * Removes the Reyun channel meta-data from the app's package info, launches the game, and checks
 * that tracking then starts with the channel id "_default_".
 */
package com.caltanix.sdk.marketing;

import android.content.pm.PackageInfo;

import com.caltanix.sdk.GameRun;
import com.reyun.tracking.sdk.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReyunChannelTest {

    @Test
    public void withoutTheChannelMetaDataTheDefaultChannelIsKept() throws Exception {
        // The mutable package info is changed in place, so the removal has to happen before
        // GameRun.launch reads the application meta-data.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.applicationInfo.metaData.remove("dd_sdk_reyun_channel_id");
        GameRun.launch();
        assertEquals("_default_", Tracking.getInitParameters().channelId);
    }
}
