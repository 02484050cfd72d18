// Stand-in for the MSA OAID SDK's result callback (the device service is not rebuilt here).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
