package com.caltanix.sdk.utils;

import android.content.Context;

public class DensityUtil {

    /** Density-independent pixels to pixels on this screen. */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds instead of truncating: 10dp at density 2.75 is 27.5, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
