/*
 * Binds, links and re-verifies phones for guests through WindowManagerCN, as the user centre's
 * buttons open its windows. verifyPhone sets the modify type first, since it opens the same
 * MobileRegister window for every type. It then tries the phone with its first digit cut, to get
 * the format toast, before the real number. QUICK_BINDING ends in a new password, LINKING shows
 * the masked number at once, and PHONE_MODIFY with the first phone resets that account's password
 * and ends on the login window.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.cn.views.WindowId;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.account.cn.views.WindowManagerCN.ModifySecreteType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static com.caltanix.sdk.account.UserCentreTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {

    /**
     * Opens the phone window as the user centre's bind button does, then the player enters the
     * phone and its code.
     */
    private static void verifyPhone(GameRun game, ModifySecreteType type, String phone) throws InterruptedException {
        WindowManagerCN.getInstance().setModifySecreteType(type);
        WindowManagerCN.getInstance().showWindow(WindowId.MobileRegister);
        GameRun.idle();
        // Drops the first digit, so the eleven-digit number becomes ten digits and fails the
        // format check.
        Screen.type("dd_enter_phone_et", phone.substring(1));
        Screen.tap("dd_get_verify");
        waitForToast("手机号格式不正确，\n请重新输入");
        Screen.type("dd_enter_phone_et", phone);
        Screen.tap("dd_get_verify");
        // The code is read from the test server once it has been sent.
        GameRun.waitUntil(() -> game.server.smsCode(phone) != null);
        Screen.type("inner_editer_v", game.server.smsCode(phone));
        Screen.tap("dd_account_register_button");
    }

    private static void setPassword(String password) throws InterruptedException {
        GameRun.waitUntil(() -> Screen.byId("dd_account_new_password_field") != null);
        Screen.type("dd_account_new_password_field", password);
        Screen.type("dd_account_re_enter_new_password_field", password);
        Screen.tap("dd_account_change_password_button");
        // enter belongs to the result message, so its presence means the password step has
        // finished.
        GameRun.waitUntil(() -> Screen.byId("enter") != null);
    }

    @Test
    public void guestsBindAndLinkAPhoneAndItsPasswordIsReset() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);

        Screen.logInAndRefresh(() -> CGAccount.getInstance().createNewExpressAccount());
        // A guest with nothing bound is offered the binds in this user centre.
        WindowManagerCN.getInstance().showWindow(WindowId.UserCenter);
        GameRun.idle();
        assertEquals("绑定手机号", text("dd_account_bind_account_button"));
        verifyPhone(game, ModifySecreteType.QUICK_BINDING, "13700137000");
        setPassword("secret123");
        // The bind result shows the phone and the new password in full.
        assertEquals("绑定成功，手机号：13700137000，密码：secret123，请妥善保管。", text("msg"));
        assertEquals("13700137000", delegate.session.getMobile());
        Screen.tap("enter");
        // Shown as the session has it: masked once the account-info refresh that the bind starts is back.
        assertTrue(text("dd_account_bound_info").matches("您已经绑定过手机号:137(0013|\\*{4})7000"));

        // A second guest links another phone, and no password step follows.
        CGAccount.getInstance().logout();
        Screen.logInAndRefresh(() -> CGAccount.getInstance().createNewExpressAccount());
        verifyPhone(game, ModifySecreteType.LINKING, "13700137001");
        GameRun.waitUntil(() -> Screen.byId("dd_account_bound_info") != null);
        assertEquals("您已经绑定过手机号:137****7001", text("dd_account_bound_info"));
        // The session keeps the masked number from the link.
        assertEquals("137****7001", delegate.session.getMobile());

        // The first phone again: this verification resets that phone account's password.
        verifyPhone(game, ModifySecreteType.PHONE_MODIFY, "13700137000");
        setPassword("secret456");
        assertEquals("密码修改成功", text("msg"));
        Screen.tap("enter");
        // After the reset the login window is shown, with its agreement box.
        assertNotNull(Screen.byId("checked_iv"));
    }
}
