/*
 * Runs as one Robolectric test that drives the app step by step from system properties. It starts
 * GameServer with the config read from the cgsdk_config.json asset, launches DDUnityLaunchActivity
 * with the package's launch intent and installs a proxy account delegate that prints each
 * callback. Calls run first, then each tap or typing action; after every step settle() pumps the
 * main looper and printScreen() walks every window root. find() searches the roots from last to
 * first and counts matches in a one-element array shared across the recursion.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGSessionBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: runs the game-server stand-in on loopback, launches the game's launcher
 * activity under Robolectric as Android does and prints what the screen shows: texts, [buttons],
 * (ids of unlabelled controls) and <fields>, and what the game's account delegate is told.
 * -Dstart.calls=login,... makes the game's calls on CGAccount by name; -Dstart.taps=同意,... then acts in turn, printing the screen after each: a
 * label or an id name (id#2 for its second one on the screen) taps it, id=text types into a field.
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
        Robolectric.buildActivity(DDUnityLaunchActivity.class, launch).setup();
        // A dynamic proxy implements every Delegate method at once; session arguments print as
        // their fpid, other arguments as they are.
        CGAccount.getInstance().setDelegate((CGAccount.Delegate) Proxy.newProxyInstance(AppStart.class.getClassLoader(),
                new Class<?>[]{CGAccount.Delegate.class}, (proxy, method, args) -> {
                    List<Object> told = new ArrayList<Object>();
                    // args is null for methods without parameters, hence the empty array.
                    for (Object arg : args == null ? new Object[0] : args) {
                        told.add(arg instanceof CGSessionBase ? "fpid " + ((CGSessionBase) arg).getFpid() : arg);
                    }
                    System.out.println("== the game is told " + method.getName() + " " + told);
                    return null;
                }));
        // An unset property splits to one empty string, which the isEmpty check skips; each name
        // must be a public no-argument method of CGAccount, since getMethod is called with no
        // parameter types.
        for (String call : System.getProperty("start.calls", "").split(",")) {
            if (!call.isEmpty()) {
                System.out.println("== game calls " + call);
                CGAccount.class.getMethod(call).invoke(CGAccount.getInstance());
            }
        }
        settle();
        printScreen();
        for (String action : System.getProperty("start.taps", "").split(",")) {
            if (action.isEmpty()) {
                continue;
            }
            // The split limit of 2 keeps later '=' in the typed text, so "name=a=b" types "a=b";
            // one element means a tap.
            String[] typed = action.split("=", 2);
            View view = find(typed[0]);
            if (view == null) {
                System.out.println("== no " + typed[0] + " on the screen");
                // A missing target ends the run, skipping any remaining actions.
                return;
            }
            System.out.println("== " + (typed.length == 2 ? "type into " : "tap ") + action);
            // Typing casts the found view to TextView, so the target must be a text view.
            if (typed.length == 2) {
                ((TextView) view).setText(typed[1]);
            } else {
                view.performClick();
            }
            settle();
            printScreen();
        }
    }

    /** Lets the main looper run while the servers answer. */
    private static void settle() throws InterruptedException {
        // 20 rounds of idling plus 50 ms sleep give background answers about a second to post back
        // to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static List<View> roots() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The roots come back in the shadow window manager's order; find treats the last one as
        // the top window.
        return new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
    }

    private static void printScreen() {
        System.out.println("== screen");
        for (View root : roots()) {
            print(root);
        }
        // Only the latest toast is printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static boolean tappable(View view) {
        // A view counts as tappable if it is a Button or has any click listener.
        return view instanceof Button || view.hasOnClickListeners();
    }

    private static String idName(View view) {
        // Views without a positive id have no resource entry name, so null is returned instead.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
    }

    private static void print(View view) {
        // A hidden view is skipped along with all its children.
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Fields print as <id: text> even when empty; other views print their text, bracketed if
        // tappable, or their id in parentheses if tappable and unlabelled. Every other view prints
        // nothing, but its children are still visited.
        if (view instanceof EditText) {
            System.out.println("<" + idName(view) + ": " + text + ">");
        } else if (!text.isEmpty()) {
            System.out.println(tappable(view) ? "[" + text + "]" : text);
        } else if (tappable(view) && idName(view) != null) {
            System.out.println("(" + idName(view) + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** The shown view with that label or id name (name#n: its n-th), from the top window down. */
    private static View find(String name) {
        String[] counted = name.split("#", 2);
        // "同意#2" starts the counter at 2: the first match lowers it to 1 and the second to 0,
        // which is returned; without # the count is 1.
        int[] left = {counted.length == 2 ? Integer.parseInt(counted[1]) : 1};
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), counted[0], left);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View find(View view, String name, int[] left) {
        if (!view.isShown()) {
            return null;
        }
        // A label matches only a tappable text view, so plain text with the same words is passed
        // over; an id name matches any shown view.
        boolean labelled = view instanceof TextView && name.contentEquals(((TextView) view).getText()) && tappable(view);
        // The counter drops only on a match, because && skips the decrement otherwise.
        if ((labelled || name.equals(idName(view))) && --left[0] == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, so the first match in a window wins, and the counter
                // carries on into later windows.
                View found = find(group.getChildAt(i), name, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
