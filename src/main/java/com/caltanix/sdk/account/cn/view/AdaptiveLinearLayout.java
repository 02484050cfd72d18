/*
 * A LinearLayout that limits its measured height to a maximum and runs UIUtils.measureScale on
 * itself once. The default maximum is 800, scaled through UIUtils.getScaleViewPixels. onMeasure
 * first clamps the height spec, then triggers the one-time scale step, then lets LinearLayout
 * measure the children with the clamped spec.
 */
package com.caltanix.sdk.account.cn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.caltanix.sdk.utils.view.UIUtils;

public class AdaptiveLinearLayout extends LinearLayout {
    private int minWidth;
    private int maxWidth;
    private int minHeight;
    /**
     * Default cap before scaling; the constructor replaces it with the scaled pixel value.
     */
    private int mMaxHeight = 800;

    private boolean needsScaleMeasure = true;

    public AdaptiveLinearLayout(Context context) {
        this(context, null);
    }

    public AdaptiveLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptiveLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxHeight = UIUtils.getScaleViewPixels(mMaxHeight);
    }

    /**
     * Each of these setters stores its value, then asks for a new layout and a redraw.
     */
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        requestLayout();
        invalidate();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
        invalidate();
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        requestLayout();
        invalidate();
    }

    /**
     * The value is stored as given, without the scaling that the constructor applies to the
     * default.
     */
    public void setMaxHeight(int maxHeight) {
        this.mMaxHeight = maxHeight;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cap the height at mMaxHeight in every measure mode
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                if (heightSize > mMaxHeight) {
                    heightSize = mMaxHeight;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                if (heightSize > mMaxHeight) {
                    heightSize = mMaxHeight;
                }
                break;
            case MeasureSpec.AT_MOST:
                if (heightSize > mMaxHeight) {
                    heightSize = mMaxHeight;
                }
                break;
            default:
                break;
        }
        // The mode is kept and only the size is lowered. An AT_MOST spec of 1200 with a cap of 800
        // becomes AT_MOST 800, while a spec of 600 stays as is.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        // This is called before super.onMeasure, so the scaling runs before LinearLayout measures
        // the children.
        measureScale();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Runs UIUtils.measureScale only on the first call.
     */
    public void measureScale() {
        if (!needsScaleMeasure) {
            return;
        }
        UIUtils.measureScale(this);
        // The flag is per instance, so each layout is scaled once and later measure passes skip
        // the call.
        needsScaleMeasure = false;
    }
}
