package com.caltanix.sdk.account.cn.Utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes over the activity, by watching how much of the
 * window stays visible. A new listener replaces the one set before.
 */
public class SoftKeyBoardListener {

    private static View watchedView;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow();

        void keyBoardHide();
    }

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        // Only one listener is watched at a time. The previous one is taken off so it stops
        // firing.
        if (watchedView != null) {
            watchedView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        final View rootView = activity.getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Zero until the first layout, which only records the height.
            private int visibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                rootView.getWindowVisibleDisplayFrame(frame);
                // Visible height in px. For example, a drop from 1800 to 1000 is a drop of 800,
                // which reports keyBoardShow.
                int height = frame.height();
                // A change of over 200 px is the keyboard, not a bar coming or going.
                if (visibleHeight != 0 && visibleHeight - height > 200) {
                    listener.keyBoardShow();
                } else if (visibleHeight != 0 && height - visibleHeight > 200) {
                    listener.keyBoardHide();
                }
                // Every layout moves the baseline, so a change spread over steps of at most 200 px
                // each is never reported.
                visibleHeight = height;
            }
        };
        watchedView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
