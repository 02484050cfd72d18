package com.caltanix.sdk.account;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.unity3d.CGCNAntiAddictionWrapper;
import com.caltanix.sdk.utils.ResourceUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What the player sees of the SDK's windows and dialogs, and taps on them. */
public final class Screen {

    /**
     * A copy, so windows opened or closed by a tap do not change a list being walked.
     */
    private static List<View> roots() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<View>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
    }

    /** The game sets its delegate and calls login(): the login window opens. */
    public static Delegate showLogin() {
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        CGAccount.getInstance().login();
        GameRun.idle();
        return delegate;
    }

    /** The game asks for real-name verification and the player enters a name and an adult's ID. */
    public static void verifyRealName(String name, String idCard) throws InterruptedException {
        CGCNAntiAddictionWrapper.ShowRealNameAuthentication(2);
        GameRun.idle();
        type("dd_name_et", name);
        type("dd_id_et", idCard);
        tap("dd_account_sms_large_login_button");
        // Waits for the success toast; no check is made against the Unity callback.
        GameRun.waitUntil(() -> "实名认证成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The game logs the player in and waits for the account info that the login refreshes, which
     * also refreshes (and closes) any bind-phone dialog already open.
     */
    public static void logInAndRefresh(Runnable login) throws InterruptedException {
        boolean[] refreshed = {false};
        CGAccount.getInstance().setAccountInfoCallback((info, error) -> refreshed[0] = true);
        login.run();
        GameRun.waitUntil(() -> refreshed[0]);
    }

    /** Time passes on the main looper, running what falls due. */
    public static void minutesPass(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /** The main looper's next task is a timer, due in more than a few seconds and at most that many minutes. */
    public static boolean timerIn(int minutes) {
        // Time left until the main looper's next task, on the same uptime clock the looper uses.
        long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // Tasks due within 10 seconds do not count, so near-immediate posts are not taken for the
        // timer.
        return due > 10_000 && due <= Duration.ofMinutes(minutes).toMillis();
    }

    /** The shown view with that id name, or null. */
    public static View byId(String idName) {
        int id = ResourceUtils.getId(RuntimeEnvironment.getApplication(), idName);
        for (View root : roots()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /** The shown text view with that text, or null. */
    public static TextView byText(String text) {
        for (View root : roots()) {
            TextView found = byText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView byText(View view, String text) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tap(String idName) {
        View view = byId(idName);
        assertNotNull("no " + idName + " on the screen", view);
        view.performClick();
        // Idles so that whatever the click posts has run before the next step.
        GameRun.idle();
    }

    /** Taps the login window's item at that place in its row of other ways to log in. */
    public static void tapLoginItem(int position) {
        ViewGroup row = (ViewGroup) byId("others_login_ll");
        assertNotNull("no login items on the screen", row);
        // Items sit at even child indices: position 1 is child 2.
        View item = row.getChildAt(position * 2);
        View button = item.findViewById(ResourceUtils.getId(item.getContext(), "login_other_iv"));
        (button != null ? button : item.findViewById(ResourceUtils.getId(item.getContext(), "login_text_tv"))).performClick();
        GameRun.idle();
    }

    public static void type(String idName, String text) {
        TextView view = (TextView) byId(idName);
        assertNotNull("no " + idName + " on the screen", view);
        view.setText(text);
        // Idles so text watchers and posted work run before the next tap.
        GameRun.idle();
    }
}
