/*
 * Runs the account-deletion wizard from the user centre for a guest with a verified real name. The
 * removal manager's delegate collects each status it reports in told, and the game's delete hook
 * answers every delete tap with continueDelete. The test is refused once on a different ID and
 * once on an ID whose masked form matches but whose full number differs. It then submits, revokes
 * during the waiting period, and submits again. Finally it lets 16 days pass on the server, after
 * which the user centre no longer opens.
 */
package com.caltanix.sdk.account;

import android.widget.CheckBox;
import android.widget.TextView;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.cn.view.DDLoadingDialog;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcess;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcessData;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeletionTest {

    /** The game takes the user centre's delete tap and lets the deletion go on. */
    private static void deleteEntry() throws InterruptedException {
        // Waits until the user centre has laid out the delete row before tapping it.
        GameRun.waitUntil(() -> Screen.byId("account_remove_ll") != null);
        Screen.tap("account_remove_ll");
    }

    /** Conditions, agreement, then the name and ID. */
    private static void identify(String idCard) throws InterruptedException {
        GameRun.waitUntil(() -> Screen.byId("verify_read_button") != null);
        // The wizard's loading dialog must still be showing when the read button appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DDLoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        // Two pages of conditions, each needing its agreement box ticked before its read button is
        // tapped.
        for (int page = 0; page < 2; page++) {
            ((CheckBox) Screen.byId("agree_with_protocol_cb")).setChecked(true);
            Screen.tap("verify_read_button");
        }
        Screen.type("edit_name", "王五");
        Screen.type("edit_id_card", idCard);
        Screen.tap("verify_button");
    }

    /** The whole wizard, with the commit. */
    private static void wizard(String idCard) throws InterruptedException {
        identify(idCard);
        Screen.tap("commit_button");
    }

    @Test
    public void deletionWizardRevokeAndAFullyRemovedAccount() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        List<CGAccountRemoveGeneralStatus> told = new ArrayList<CGAccountRemoveGeneralStatus>();
        // Keeps only the status of each report; the user ID, code and error are dropped.
        CGRemoveAccountManager.getInstance().setDelegate((userId, status, code, error) -> told.add(status));
        CGSUserCenterConfig config = new CGSUserCenterConfig();
        config.showDeleteAccountEntry = true;
        CGRemoveAccountManager.getInstance().setConfig(config);
        // Each delete tap from the user centre reaches this hook, which tells the manager to
        // continue the process.
        CGRemoveAccountManager.getInstance().onClickUserCenterDeleteAction = () -> {
            CGSRemoveAccountProcessData data = new CGSRemoveAccountProcessData();
            data.deleteAccountProcess = CGSRemoveAccountProcess.continueDelete;
            CGRemoveAccountManager.getInstance().continueDeleteAccountProcess(data);
        };
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
        // The deletion wizard checks the name and ID against this real-name record.
        Screen.verifyRealName("王五", "110101199001011234");
        String fpid = CGAccount.getInstance().getSession().getFpid();

        CGAccount.getInstance().showUserCenter();
        deleteEntry();
        // An ID that differs from the verified one is refused before anything is submitted.
        identify("110101199001015678");
        waitForToast("请使用该账号实名登记时的信息");
        // Its masked form matches, but the passport knows the whole ID.
        Screen.type("edit_id_card", "110102199001011234");
        Screen.tap("verify_button");
        Screen.tap("commit_button");
        waitForToast("注销申请失败");
        Screen.tap("give_up_button");

        deleteEntry();
        wizard("110101199001011234");
        GameRun.waitUntil(() -> Screen.byId("complete_btn") != null);
        // The success page names the 15-day waiting period, during which the request can still be
        // revoked.
        assertTrue(((TextView) Screen.byId("remove_success_tip")).getText().toString().contains("进入15天犹豫期"));
        Screen.tap("complete_btn");
        GameRun.waitUntil(() -> Screen.byId("revoke_tv") != null);
        // While the request waits, the last status reported is Removing.
        assertEquals(CGAccountRemoveGeneralStatus.Removing, told.get(told.size() - 1));

        // Revoking goes on through the quick-login button and leaves the account usable, so its
        // delete entry can be reached again.
        Screen.tap("revoke_tv");
        Screen.tap("quick_login");
        waitForToast("已撤销注销申请");
        deleteEntry();

        wizard("110101199001011234");
        GameRun.waitUntil(() -> Screen.byId("complete_btn") != null);
        Screen.tap("complete_btn");
        GameRun.waitUntil(() -> Screen.byId("revoke_tv") != null);
        Screen.tap("com_funplus_sdk_account_close_button");
        // Sixteen days pass the 15-day period for this account on the server.
        game.server.removalDaysPass(fpid, 16);
        CGAccount.getInstance().showUserCenter();
        // The user centre of the removed account fails to open, and the manager keeps a general
        // removal status code.
        GameRun.waitUntil(() -> delegate.calls.contains("onUserCenterOpenFailed"));
        assertNotNull(CGRemoveAccountManager.removeStatusCodeGeneral);
    }
}
