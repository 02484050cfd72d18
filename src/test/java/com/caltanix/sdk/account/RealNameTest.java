/*
 * Drives the anti-addiction wrapper's real-name verification the way the game calls it, checking
 * the Unity results that UnityCallback collects and the account delegate's calls. Each phase
 * starts from a fresh guest made by newGuest. In the first phase, the mode 1 dialog is closed and
 * switch_tv logs the guest out with an error result. In the second phase, a new guest goes through
 * mode 2, whose dialog has no close button, and tries empty, invalid, mismatched, minor and adult
 * IDs in turn. The results list therefore grows to exactly three entries, read back by index.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.unity3d.CGCNAntiAddictionWrapper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.Period;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    /**
     * Blocks until the account reports a logged-in user, so the verification request that follows
     * never races the account creation.
     */
    static void newGuest() throws InterruptedException {
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
    }

    @Test
    public void realNameVerificationFromTheGame() throws Exception {
        GameRun.launch();
        UnityCallback unity = new UnityCallback();
        CGCNAntiAddictionWrapper.setDelegate(unity);
        // Before any verification the wrapper reports -1 as the age; the same call is polled at
        // the end for the real age.
        assertEquals(-1, CGCNAntiAddictionWrapper.GetUserAge());
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        newGuest();

        // Mode 1 shows a close button; closing it and tapping switch_tv ends the session, and the
        // game gets OnRealNameAuthError with the cancel text.
        CGCNAntiAddictionWrapper.ShowRealNameAuthentication(1);
        GameRun.idle();
        Screen.tap("com_funplus_sdk_account_close_button");
        Screen.tap("switch_tv");
        assertFalse(CGAccount.getInstance().isUserLoggedIn());
        assertEquals("OnRealNameAuthError", unity.last());
        // The error field is itself a JSON string, hence the second parse to reach extra.
        assertEquals("用户取消实名认证", new JSONObject(unity.results.get(unity.results.size() - 1).getString("error")).getString("extra"));

        newGuest();
        CGCNAntiAddictionWrapper.ShowRealNameAuthentication(2);
        GameRun.idle();
        assertNull(Screen.byId("com_funplus_sdk_account_close_button"));
        // Submitting with both fields empty only shows the name prompt toast; results stay at one
        // entry until the ID below is refused.
        Screen.tap("dd_account_sms_large_login_button");
        waitForToast("请输入姓名");
        Screen.type("dd_name_et", "张三");
        Screen.type("dd_id_et", "12345");
        Screen.tap("dd_account_sms_large_login_button");
        waitForToast("请输入有效的证件号码");

        // Month 13: the passport's check refuses it.
        Screen.type("dd_id_et", "110101199013011234");
        Screen.tap("dd_account_sms_large_login_button");
        // Index 1 holds the mismatch error, because the mode 1 cancel result is still at index 0.
        GameRun.waitUntil(() -> unity.results.size() == 2);
        assertEquals("OnRealNameAuthError", unity.last());
        assertEquals("实名认证失败，身份信息不匹配", new JSONObject(unity.results.get(1).getString("error")).getString("extra"));
        assertFalse(CGSessionCN.getInstance().isIdCardVerify());

        // An ID for a minor opens the minor notice instead of sending a result; cancel dismisses
        // it and leaves the form open for the next try.
        Screen.type("dd_id_et", "110101201501011234");
        Screen.tap("dd_account_sms_large_login_button");
        GameRun.waitUntil(() -> Screen.byText("未成年提示") != null);
        Screen.tap("cancel");

        Screen.type("dd_id_et", "110101199001011234");
        Screen.tap("dd_account_sms_large_login_button");
        waitForToast("实名认证成功！");
        GameRun.waitUntil(() -> unity.results.size() >= 3);
        assertEquals("OnRealNameAuthSuccess", unity.results.get(2).getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME));
        assertTrue(CGSessionCN.getInstance().isIdCardVerify());
        // The age in completed years since 1990-01-01, the birth date the accepted ID carries, so
        // a run just before the birthday gives one year less; it is polled because the wrapper's
        // age can update after the success callback.
        int age = Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears();
        GameRun.waitUntil(() -> CGCNAntiAddictionWrapper.GetUserAge() == age);

        // Once verified, asking for bound social info reaches the account delegate as
        // onBindSocialInfo with true.
        CGCNAntiAddictionWrapper.getBindSocialInfo();
        GameRun.waitUntil(() -> delegate.calls.contains("onBindSocialInfo true"));
    }
}
