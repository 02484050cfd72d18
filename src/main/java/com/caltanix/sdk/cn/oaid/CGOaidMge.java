package com.caltanix.sdk.cn.oaid;

import android.content.Context;

/**
 * Static facade over the CGInnerPresenter singleton.
 */
public class CGOaidMge {

    /**
     * init OaidSdk
     * @param context context
     */
    public static void loadOsLibrary(Context context) {
        CGInnerPresenter.getInstance().loadOsLibrary(context);
    }

    /**
     * get oaid
     * @param context context
     * @return String
     */
    public static String getOaid(Context context) {
        return CGInnerPresenter.getInstance().getOaid(context);
    }
}
