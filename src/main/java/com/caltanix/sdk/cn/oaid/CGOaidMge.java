package com.caltanix.sdk.cn.oaid;

import android.content.Context;

/**
 * Static facade over the CGInnerPresenter singleton.
 */
public class CGOaidMge {

    /**
     * init OaidSdk
     * @param mContext context
     */
    public static void loadOsLibrary(Context mContext) {
        CGInnerPresenter.getInstance().loadOsLibrary(mContext);
    }

    /**
     * get oaid
     * @param mContext context
     * @return String
     */
    public static String getOaid(Context mContext) {
        return CGInnerPresenter.getInstance().getOaid(mContext);
    }
}
