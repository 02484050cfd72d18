// Stand-in for the Unity engine's player view (the engine is not part of this project). It keeps
// what the launcher reaches: currentActivity, UnitySendMessage (recorded as the game would
// receive it), the preserved splash content that hidePreservedContent hides, and the engine's
// soft-input dialog whose confirm button sits at mSoftInput.h.c.a.
package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** Each UnitySendMessage as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    private final TextView mPreservedContent;
    private SoftInputDialog mSoftInput;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.BLACK);
        mPreservedContent = new TextView(activity);
        mPreservedContent.setText("Unity");
        mPreservedContent.setTextColor(Color.WHITE);
        addView(mPreservedContent);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
        }
    }

    /** Opens the engine's keyboard dialog, as a game text field does. */
    public void showSoftInput(String initialText) {
        mSoftInput = new SoftInputDialog((Activity) getContext(), initialText);
        mSoftInput.show();
    }

    public void hideSoftInput() {
        if (mSoftInput != null) {
            mSoftInput.dismiss();
            mSoftInput = null;
        }
    }

    /** The keyboard's confirm label as the player sees it, or null with no keyboard open. */
    public CharSequence getSoftInputConfirmLabel() {
        return mSoftInput == null ? null : mSoftInput.h.c.a.getText();
    }

    public boolean isPreservedContentShown() {
        return mPreservedContent.getVisibility() == VISIBLE;
    }

    public void quit() {
        hideSoftInput();
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }

    private void hidePreservedContent() {
        mPreservedContent.setVisibility(GONE);
    }

    /** The keyboard dialog: an edit field and its confirm button (h = container, c = row, a = button). */
    static class SoftInputDialog extends Dialog {
        final TextViewContainer h;

        SoftInputDialog(Activity activity, String initialText) {
            super(activity);
            h = new TextViewContainer(activity, initialText);
            setContentView(h.layout);
        }
    }

    static class TextViewContainer {
        final LinearLayout layout;
        final TextViewRect c;

        TextViewContainer(Activity activity, String initialText) {
            layout = new LinearLayout(activity);
            c = new TextViewRect(activity, initialText);
            layout.addView(c.editText);
            layout.addView(c.a);
        }
    }

    static class TextViewRect {
        final EditText editText;
        final Button a;

        TextViewRect(Activity activity, String initialText) {
            editText = new EditText(activity);
            editText.setText(initialText);
            a = new Button(activity);
            a.setText(android.R.string.ok);
        }
    }
}
