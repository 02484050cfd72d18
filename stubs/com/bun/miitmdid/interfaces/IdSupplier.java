// Stand-in for the MSA OAID SDK's identifier supplier (the device service is not rebuilt here).
package com.bun.miitmdid.interfaces;

/**
 * The SDK's supplier also has getVAID and getAAID; this one has neither.
 */
public interface IdSupplier {
    boolean isSupported();

    boolean isLimited();

    String getOAID();
}
