/*
 * Checks password reset for an email account two ways: through direct resetPassword calls from the
 * game and through the reset window opened from the email login screen. Direct calls report to the
 * account delegate, an unknown address as an error and a known one as pending. The window instead
 * shows a toast or moves on to its code step, and adds nothing to the delegate's calls. The last
 * part closes the game with the window open and builds a new launch activity, then checks that the
 * loading dialog belongs to that new activity.
 */
package com.caltanix.sdk.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.cn.view.DDLoadingDialog;
import com.unity3d.player.DDUnityLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.emailAccount;
import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void resetPasswordFromTheGameAndFromTheWindow() throws Exception {
        GameRun game = GameRun.launch();
        emailAccount("player@example.com", "secret123");
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);

        // Both calls are made before waiting, and the list must read error then pending, with the
        // not-found text on the first error.
        CGAccount.getInstance().resetPassword("nobody@example.com");
        CGAccount.getInstance().resetPassword("player@example.com");
        GameRun.waitUntil(() -> delegate.calls.size() == 2);
        assertEquals(List.of("onResetPasswordError", "onResetPasswordPending"), delegate.calls);
        assertEquals("该账号不存在", delegate.errors.get(0).getExtra());

        CGAccount.getInstance().login(CGAccountType.Email);
        GameRun.idle();
        Screen.tap("dd_account_reset_password_clickable");
        Screen.type("dd_account_reset_email_field", "nobody@example.com");
        Screen.tap("dd_account_reset_button");
        waitForToast("该账号不存在");
        Screen.type("dd_account_reset_email_field", "player@example.com");
        Screen.tap("dd_account_reset_button");
        GameRun.waitUntil(() -> Screen.byId("enter") != null);
        // The fake server has issued a mail code for the address by the time the window reaches
        // its enter step.
        assertNotNull(game.server.mailCode("player@example.com"));
        Screen.tap("enter");
        // After the reset step, tapping enter leads to the phone entry field.
        assertNotNull(Screen.byId("dd_enter_phone_et"));
        // Resets made in the window reach no delegate method: only the two direct calls are
        // recorded.
        assertEquals(2, delegate.calls.size());

        // Closed with the reset window open and started again in a new activity, the game opens
        // the window anew, and the loading dialog is the new activity's.
        CGAccount.getInstance().login(CGAccountType.Email);
        GameRun.idle();
        Screen.tap("dd_account_reset_password_clickable");
        game.close();
        // A new DDUnityLaunchActivity is built and set up after close; this is the activity the
        // later dialog must attach to.
        Activity again = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        GameRun.idle();
        CGAccount.getInstance().login(CGAccountType.Email);
        GameRun.idle();
        Screen.tap("dd_account_reset_password_clickable");
        Screen.type("dd_account_reset_email_field", "player@example.com");
        Screen.tap("dd_account_reset_button");
        // The last DDLoadingDialog shown is the one from this reset; reduce keeps the final
        // element, and get fails the test if none was shown.
        Dialog loading = ShadowDialog.getShownDialogs().stream().filter(DDLoadingDialog.class::isInstance).reduce((first, last) -> last).get();
        // The dialog's context wraps an activity, so its base context is compared by identity with
        // the new one.
        assertSame(again, ((ContextWrapper) loading.getContext()).getBaseContext());
        GameRun.waitUntil(() -> Screen.byId("enter") != null);
    }
}
