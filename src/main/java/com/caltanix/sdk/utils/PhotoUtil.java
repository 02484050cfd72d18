package com.caltanix.sdk.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class PhotoUtil {

    /** The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored. Recycling waits until compress has read
        // the pixels.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
