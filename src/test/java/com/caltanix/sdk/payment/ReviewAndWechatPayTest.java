/*
 * Logs in a verified player and reloads the payment config with review_mode on. It checks review
 * purchases against the test server, then feeds WeChat pay results to WXPayEntryActivity. Indexes
 * into the UnityCallback list add up: answers 0 to 3 come from the two review purchases, and
 * answers 4 to 6 come from the three WeChat results in the order they are sent.
 */
package com.caltanix.sdk.payment;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.WeChatApp;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.UnityCallback;
import com.caltanix.sdk.account.Screen;
import com.caltanix.sdk.payment.wechat.wxapi.WXPayEntryActivity;
import com.caltanix.sdk.unity3d.CGPaymentCNWrapper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReviewAndWechatPayTest {

    private final UnityCallback callback = new UnityCallback();
    private final List<JSONObject> unity = callback.results;

    private String call(int index) throws Exception {
        return unity.get(index).getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME);
    }

    /**
     * The error field is a JSON string, and its code is compared with CGPaymentError codes.
     */
    private int errorCode(int index) throws Exception {
        return new JSONObject(unity.get(index).getString(CGWrapperUtils.ERROR)).getInt("code");
    }

    /** WeChat hands WXPayEntryActivity its pay result. */
    private static void wechatPays(GameRun game, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // WeChatApp.answer builds the intent WeChat would send, carrying this response and the pay
        // command. Setting up the entry activity delivers it, and idle lets the result reach the
        // Unity callback.
        Robolectric.buildActivity(WXPayEntryActivity.class,
                WeChatApp.answer(game.activity(), WXPayEntryActivity.class, resp, ConstantsAPI.COMMAND_PAY_BY_WX)).setup();
        GameRun.idle();
    }

    @Test
    public void reviewPurchasesAndWechatPayResults() throws Exception {
        GameRun game = GameRun.launch();
        CGPaymentCNWrapper.setDelegate(callback);
        CGAccount.getInstance().setDelegate(Screen.showLogin());
        CGAccount.getInstance().createNewExpressAccount();
        GameRun.waitUntil(() -> CGAccount.getInstance().isUserLoggedIn());
        Screen.verifyRealName("孙七", "110101199001011234");
        // The log is cleared after login, so the later check covers only the purchase logs.
        ShadowLog.clear();
        // A review build, as its SDK config says.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cgsdk_config.json")) {
            JSONObject payment = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("payment");
            CGPayment.getInstance().initialize(payment.put("review_mode", true));
        }

        // With no review order accepted, the buy creates an order and then fails, giving answers 0
        // and 1.
        CGPaymentCNWrapper.buy("com.game.gem300", "cargo-2");
        GameRun.waitUntil(() -> unity.size() == 2);
        assertEquals("OnCreateOrderIdComplete", call(0));
        assertEquals("OnPaymentPurchaseError", call(1));
        // acceptNextReviewOrder has the server pay the next order. The second buy then succeeds
        // with the id from its own OnCreateOrderIdComplete answer, and the server's second order
        // shows status paid.
        game.server.acceptNextReviewOrder();
        CGPaymentCNWrapper.buy("com.game.gem300", "cargo-2");
        GameRun.waitUntil(() -> unity.size() == 4);
        String orderId = unity.get(2).getString(CGWrapperUtils.PROVIDER_ORDER_ID);
        assertEquals("OnPaymentPurchaseSuccessWithOrderId", call(3));
        assertEquals(orderId, unity.get(3).getString(CGWrapperUtils.PROVIDER_ORDER_ID));
        assertEquals("paid", game.server.orders().get(1).get("status").getAsString());
        // The order request carries the stored ID card; the remote (rum) log leaves it out.
        assertTrue(ShadowLog.getLogsForTag("CGSdk").stream().noneMatch(log -> log.msg.startsWith("(rum)") && log.msg.contains("id_card")));

        // errCode 0 succeeds, -2 is a user cancel and -1 is a failure, giving answers 4, 5 and 6
        // in order.
        wechatPays(game, 0);
        wechatPays(game, -2);
        wechatPays(game, -1);
        assertEquals("OnPaymentPurchaseSuccessWithOrderId", call(4));
        assertEquals(CGPaymentError.WechatCancel().getErrCode(), errorCode(5));
        assertEquals(CGPaymentError.WechatPayFailed().getErrCode(), errorCode(6));
    }
}
