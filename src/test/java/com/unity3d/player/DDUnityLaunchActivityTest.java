/*
 * Checks the game's launcher activity under Robolectric: the privacy dialog on first launch, what
 * agreeing and refusing store and trigger, and the activity's hooks for permission and activity
 * results, vibration and the soft keyboard's confirm label. launch() builds the activity and idles
 * the main looper so work posted during setup, such as showing the dialog, has run before
 * assertions. privacyDialog() treats a dismissed dialog as none. Agreement is read back through
 * LocalStorageUtils, and ExitTrap turns the exit on refusal into a returned status.
 */
package com.unity3d.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.caltanix.sdk.utils.LocalStorageUtils;
import com.uqm.crashsight.crashreport.CrashReport;
import com.utils.ExitTrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DDUnityLaunchActivityTest {

    private static DDUnityLaunchActivity launch() {
        ActivityController<DDUnityLaunchActivity> controller = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup();
        // Without idling, work posted during creation would not have run yet and the dialog could
        // be missing.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static AlertDialog privacyDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only a dialog still showing counts, so a later launch with no new dialog reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void firstLaunchShowsThePrivacyTextWithAgreeAndRefuse() {
        launch();
        AlertDialog dialog = privacyDialog();
        assertNotNull(dialog);
        TextView body = (TextView) shadowOf(dialog).getView();
        assertTrue(body.getText().toString().contains("用户协议与隐私政策"));
        // The body must not contain raw <p> tags, so the text's markup is turned into display text
        // before it is shown.
        assertFalse(body.getText().toString().contains("<p>"));
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void agreeStoresTheChoiceAndStartsCrashReporting() {
        DDUnityLaunchActivity activity = launch();
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted, so the looper is idled before reading the stored
        // status.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LocalStorageUtils.getPrivacyAgreementStatus(activity));
        assertEquals("YOUR_CRASHSIGHT_APP_ID", CrashReport.getAppId());
        assertEquals("https://android.crashsight.qq.com/pb/async", CrashReport.getServerUrl());
        assertNotNull(CrashReport.getUserStrategy().getCrashHandleCallback());
        // Called with zero and empty strings, the crash callback returns an empty result, so no
        // extra data is attached to a report.
        assertTrue(CrashReport.getUserStrategy().getCrashHandleCallback().onCrashHandleStart(0, "", "", "").isEmpty());

        // reset clears the recorded dialogs; the second launch then shows none because the stored
        // agreement is read back.
        ShadowAlertDialog.reset();
        launch();
        assertNull(privacyDialog());
    }

    @Test
    public void refuseStoresFalseAndEndsTheProcess() {
        DDUnityLaunchActivity activity = launch();
        AlertDialog dialog = privacyDialog();
        Integer status = ExitTrap.exitStatusOf(() -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Refusing exits with status -1, trapped here so the test run goes on.
        assertEquals(Integer.valueOf(-1), status);
        // The refusal is stored as false before the process would end.
        assertFalse(LocalStorageUtils.getPrivacyAgreementStatus(activity));
    }

    @Test
    public void activityResultHidesTheEnginesPreservedContent() {
        DDUnityLaunchActivity activity = launch();
        assertTrue(activity.mUnityPlayer.isPreservedContentShown());
        // Both results are delivered before the check, so the test shows only that the content is
        // hidden once both have arrived.
        activity.onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"}, new int[]{0});
        activity.onActivityResult(1, 0, null);
        assertFalse(activity.mUnityPlayer.isPreservedContentShown());
    }

    @Test
    public void vibrateRunsTheVibratorForTheGivenTime() {
        DDUnityLaunchActivity activity = launch();
        activity.Vibrate(250);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void keyboardConfirmShowsSendOnlyForTheCustomType() {
        DDUnityLaunchActivity activity = launch();
        // Type 1 makes the next confirm key read 发送 once the window loses focus.
        activity.SetCustomKeyboardType(1);
        activity.mUnityPlayer.showSoftInput("");
        activity.onWindowFocusChanged(false);
        assertEquals("发送", activity.mUnityPlayer.getSoftInputConfirmLabel().toString());

        // The type is reset after each focus loss: the next keyboard shows android's "ok".
        activity.onWindowFocusChanged(true);
        // Focus is regained and lost again with no new type set, so the label is android's default
        // ok string.
        activity.onWindowFocusChanged(false);
        assertEquals(RuntimeEnvironment.getApplication().getString(android.R.string.ok),
                activity.mUnityPlayer.getSoftInputConfirmLabel().toString());
    }
}
