/*
 * Checks the OAID flow: the OAID reads as empty until the OS library is loaded, then it is kept in
 * local storage under the dd_oaid_tag key and passed into the Reyun tracking init parameters when
 * the game launches.
 */
package com.caltanix.sdk.marketing;

import android.content.Context;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.cn.oaid.CGOaidMge;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.reyun.tracking.sdk.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OaidTest {

    @Test
    public void theOaidIsReadStoredAndHandedToTracking() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Before loadOsLibrary runs, getOaid returns an empty string rather than null.
        assertEquals("", CGOaidMge.getOaid(context));
        CGOaidMge.loadOsLibrary(context);
        String oaid = CGOaidMge.getOaid(context);
        assertFalse(oaid.isEmpty());
        assertEquals(oaid, LocalStorageUtils.retrieve(context, "dd_oaid_tag", null));

        GameRun.launch();
        assertEquals(oaid, Tracking.getInitParameters().oaid);
        // When an OAID is present, no asset file name is set. ReyunTest launches without an OAID
        // and sees the certificate asset name instead.
        assertNull(Tracking.getInitParameters().assetFileName);
    }
}
