// Stand-in for the MSA OAID SDK (the device's identifier service is not rebuilt here): a
// certificate in PEM form is accepted, and once it is, the SDK hands the listener a made-up OAID
// for this device at once (result code 1008610). Without an accepted certificate it answers
// 1008616, as the SDK does.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    private static boolean certAccepted;
    private static final String deviceOaid = UUID.randomUUID().toString().replace("-", "");

    public static boolean InitCert(Context context, String pem) {
        certAccepted = pem != null && pem.contains("-----BEGIN CERTIFICATE-----") && pem.contains("-----END CERTIFICATE-----");
        return certAccepted;
    }

    /** The stand-in answers at once, so no timeout applies. */
    public static void setGlobalTimeout(long timeoutMs) {
    }

    public static int InitSdk(Context context, boolean isLogOn, final boolean wantOaid, boolean wantVaid, boolean wantAaid, IIdentifierListener listener) {
        if (!certAccepted) {
            return 1008616;
        }
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public boolean isLimited() {
                return false;
            }

            @Override
            public String getOAID() {
                return wantOaid ? deviceOaid : "";
            }
        });
        return 1008610;
    }
}
