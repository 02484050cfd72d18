/*
 * Drives purchases through the Unity payment wrapper: helper start-up, the real-name rule, the
 * pay-method chooser and its cancel paths, an Alipay order and a WeChat attempt. Each wrapper
 * answer is a JSON object added to the UnityCallback list. The test counts these answers to know
 * when a step is done, so every waitForResults number includes all earlier answers. Screen finds
 * and taps views by their resource id names.
 */
package com.caltanix.sdk.payment;

import android.view.View;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.UnityCallback;
import com.caltanix.sdk.account.Screen;
import com.caltanix.sdk.unity3d.CGPaymentCNWrapper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.google.gson.JsonObject;
import com.reyun.tracking.sdk.Tracking;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final UnityCallback callback = new UnityCallback();
    private final List<JSONObject> unity = callback.results;

    private JSONObject last() {
        return unity.get(unity.size() - 1);
    }

    private String lastCall() throws Exception {
        return last().getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME);
    }

    private int lastErrorCode() throws Exception {
        return new JSONObject(last().getString(CGWrapperUtils.ERROR)).getInt("code");
    }

    /**
     * Blocks until exactly count answers have arrived. The counts add up over the whole test.
     */
    private void waitForResults(int count) throws InterruptedException {
        GameRun.waitUntil(() -> unity.size() == count);
    }

    private static void chooser() throws InterruptedException {
        // The chooser counts as open once its Alipay view, zfb_fl, exists.
        GameRun.waitUntil(() -> Screen.byId("zfb_fl") != null);
    }

    @Test
    public void purchasesFromTheGame() throws Exception {
        GameRun game = GameRun.launch();
        CGPaymentCNWrapper.setDelegate(callback);
        // An empty list and a non-JSON string each fail with OnPaymentInitializeError. The list
        // with one product id and one empty id succeeds, so answers 0 to 2 are two errors and then
        // a success.
        CGPaymentCNWrapper.startHelper("[]");
        CGPaymentCNWrapper.startHelper("not a list");
        CGPaymentCNWrapper.startHelper("[\"com.game.gem60\", \"\"]");
        assertEquals("OnPaymentInitializeError", unity.get(0).getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME));
        assertEquals("OnPaymentInitializeError", unity.get(1).getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME));
        assertEquals("OnPaymentInitializeSuccess", lastCall());
        assertTrue(CGPaymentCNWrapper.canMakePurchases());

        // A player without a verified ID may not pay.
        CGAccount.getInstance().setDelegate(Screen.showLogin());
        // A new express account logs in without a verified ID. Its Alipay purchase is refused with
        // PaymentGuessLimit, which arrives as the fourth answer.
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-1");
        chooser();
        Screen.tap("fp__zfb_pay_button");
        waitForResults(4);
        assertEquals(CGPaymentError.PaymentGuessLimit().getErrCode(), lastErrorCode());

        // After the real-name check the remaining purchases go through to order creation.
        Screen.verifyRealName("赵六", "110101199001011234");

        // The chooser: both ways to pay, both recommended; closing it cancels, by button or Back.
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-1");
        chooser();
        assertTrue(Screen.byId("wx_fl") != null && Screen.byId("wx_recommend") != null && Screen.byId("zfb_recommend") != null);
        // The close button answers PayCancel as answer 5. The check follows the tap directly, with
        // no wait.
        Screen.tap("com_funplus_sdk_account_close_button");
        assertEquals(CGPaymentError.PayCancel().getErrCode(), lastErrorCode());
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-1");
        chooser();
        View chooser = Screen.byId("zfb_fl").getRootView();
        // The Back key dismisses a focusable popup; Robolectric's popups get no key dispatch,
        // so the chooser's own PopupWindow is dismissed as Back would.
        java.lang.reflect.Field popup = chooser.getClass().getDeclaredField("this$0");
        popup.setAccessible(true);
        ((android.widget.PopupWindow) popup.get(chooser)).dismiss();
        GameRun.idle();
        // Idling runs the dismiss handling, which reports PayCancel as answer 6.
        waitForResults(6);
        assertEquals(CGPaymentError.PayCancel().getErrCode(), lastErrorCode());

        // Alipay: the order is made, told to the game and to Reyun, then the Alipay SDK answers.
        ShadowLog.clear();
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-1");
        chooser();
        Screen.tap("fp__zfb_pay_button");
        // An Alipay purchase adds two answers. Answer 6 is OnCreateOrderIdComplete with the server
        // order id and the cargo. Answer 7 is the Alipay SDK's AlipayPayFailed.
        waitForResults(8);
        JSONObject created = unity.get(6);
        assertEquals("OnCreateOrderIdComplete", created.getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME));
        JsonObject order = game.server.orders().get(0);
        assertEquals(order.get("order_id").getAsString(), created.getString(CGWrapperUtils.PROVIDER_ORDER_ID));
        assertEquals("cargo-1", created.getString(CGWrapperUtils.THROUGH_CARGO));
        // Reyun is told the server's order id, the currency CNY and the price 6.0.
        assertTrue(Tracking.reported.contains("order " + order.get("order_id").getAsString() + " CNY 6.0"));
        assertEquals("com.game.gem60", order.getAsJsonObject("bi_data").getAsJsonObject("properties").get("iap_product_id").getAsString());
        assertEquals(CGPaymentError.AlipayPayFailed().getErrCode(), lastErrorCode());
        // The order request carries the stored ID card; the remote (rum) log leaves it out.
        assertTrue(ShadowLog.getLogsForTag("CGSdk").stream().noneMatch(log -> log.msg.startsWith("(rum)") && log.msg.contains("id_card")));

        // WeChat is not installed; its failure leaves no payment pending for the next resume.
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-1");
        chooser();
        Screen.tap("fp__wechat_pay_button");
        // Without WeChat installed, only one answer arrives: the not-installed error.
        waitForResults(9);
        assertEquals("微信应用未安装", new JSONObject(last().getString(CGWrapperUtils.ERROR)).getString("extra"));
        // Pausing, resuming and idling must add no answer, so the count stays at 9.
        game.controller.pause().resume();
        GameRun.idle();
        assertEquals(9, unity.size());
    }
}
