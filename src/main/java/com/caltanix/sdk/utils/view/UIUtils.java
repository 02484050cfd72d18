/*
 * Computes one scale factor, the screen's shorter side in pixels divided by 750, and applies it to
 * design pixel values and to whole view trees. setScaleFactor must run first, or the other calls
 * use the factor 1 and leave sizes unchanged; the factor is shared by every caller and replaced by
 * each later call.
 */
package com.caltanix.sdk.utils.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales the SDK windows' design sizes, drawn for a screen whose short side is 750 px, to the
 * screen they are shown on.
 */
public class UIUtils {

    private static final float DESIGN_SHORT_SIDE = 750f;
    private static float scale = 1f;

    public static void setScaleFactor(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives 1080 / 750 = 1.44, so a 100 px design width becomes
        // 144 px; taking the shorter side keeps the factor the same in either orientation.
        scale = Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_SHORT_SIDE;
    }

    public static int getScaleViewPixels(int designPixels) {
        // Rounds to the nearest pixel: 25 at scale 1.44 gives 36.
        return Math.round(designPixels * scale);
    }

    public static int getScaleTextPixels(int designPixels) {
        return Math.round(designPixels * scale);
    }

    /** Scales the view's fixed sizes, margins and text, and its children's. */
    public static void measureScale(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only positive sizes are scaled; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay as
            // they are.
            if (params.width > 0) {
                params.width = getScaleViewPixels(params.width);
            }
            if (params.height > 0) {
                params.height = getScaleViewPixels(params.height);
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                // Every margin is scaled, negative ones included.
                margins.setMargins(getScaleViewPixels(margins.leftMargin), getScaleViewPixels(margins.topMargin),
                        getScaleViewPixels(margins.rightMargin), getScaleViewPixels(margins.bottomMargin));
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Scales the current size in pixels, so running this twice on the same tree scales
            // text, sizes and margins twice.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaleTextPixels(Math.round(text.getTextSize())));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion reaches every descendant, each scaled the same way.
                measureScale(group.getChildAt(i));
            }
        }
    }
}
