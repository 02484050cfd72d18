package com.unity3d.player;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: runs the game-server stand-in on loopback, launches the game's launcher
 * activity under Robolectric as Android does and prints what the screen shows. -Dstart.taps=同意,... taps those buttons in turn, printing
 * the screen after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (InputStream config = RuntimeEnvironment.getApplication().getAssets().open("cgsdk_config.json")) {
            GameServer.start(new String(config.readAllBytes(), StandardCharsets.UTF_8));
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        DDUnityLaunchActivity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class, launch).setup().get();
        printScreen(activity);
        for (String label : System.getProperty("start.taps", "").split(",")) {
            if (label.isEmpty()) {
                continue;
            }
            Button button = findButton(label);
            if (button == null) {
                System.out.println("== no button " + label + " on the screen");
                return;
            }
            System.out.println("== tap " + label);
            button.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            printScreen(activity);
        }
    }

    private static List<View> roots(android.app.Activity activity) {
        List<View> roots = new ArrayList<View>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private static void printScreen(android.app.Activity activity) {
        System.out.println("== screen");
        for (View root : roots(activity)) {
            print(root);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static Button findButton(String label) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) {
                continue;
            }
            Button button = findButton(dialogs.get(i).getWindow().getDecorView(), label);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText()) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button button = findButton(group.getChildAt(i), label);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
