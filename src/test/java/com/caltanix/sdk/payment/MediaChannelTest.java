/*
 * Runs a media-channel build through login, account switch, purchase and logout. The SDK config
 * asset is reloaded with media_cn, a media channel id and the cnmedia payment adapter switched on.
 * A dynamic proxy records every CGAccount.Delegate call by method name together with its
 * arguments. CGMediaAccount and CGMediaPay are steered through their static fields, and Unity-side
 * payment answers land in the UnityCallback list, which the test waits on by size.
 */
package com.caltanix.sdk.payment;

import com.adchannel.sdk.CGMediaAccount;
import com.adchannel.sdk.CGMediaPay;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.UnityCallback;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.unity3d.CGPaymentCNWrapper;
import com.caltanix.sdk.unity3d.CGWrapperUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaChannelTest {

    /**
     * Delegate method names in call order. args holds each call's argument array at the same
     * index.
     */
    private final List<String> told = new ArrayList<String>();
    private final List<Object[]> args = new ArrayList<Object[]>();
    private final UnityCallback callback = new UnityCallback();
    private final List<JSONObject> unity = callback.results;

    /**
     * The newest Unity answer's error field is itself a JSON string, and this method returns its
     * "extra" text.
     */
    private String lastUnityError() throws Exception {
        return new JSONObject(unity.get(unity.size() - 1).getString(CGWrapperUtils.ERROR)).getString("extra");
    }

    @Test
    public void mediaLoginSwitchPurchaseAndLogout() throws Exception {
        GameRun game = GameRun.launch();
        // A media-channel build, as its SDK config says.
        JSONObject config;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("cgsdk_config.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        CGAccount.getInstance().initialize(config.getJSONObject("account").put("media_cn", true).put("media_channel_id", 10001));
        CGPayment.getInstance().initialize(config.getJSONObject("payment").put("adapters", new JSONArray().put("cnmedia"))
                .put("cnmedia", new JSONObject().put("payment_app_id", "pay2001")));
        // The proxy only records each call and returns null, so told and args always grow
        // together.
        CGAccount.getInstance().setDelegate((CGAccount.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CGAccount.Delegate.class}, (proxy, method, arguments) -> {
                    told.add(method.getName());
                    args.add(arguments);
                    return null;
                }));

        // nextError makes the first media login fail with onLoginError. The second login then
        // succeeds as the named player.
        CGMediaAccount.nextError = CGError.LoginFailed;
        CGAccount.getInstance().login(CGAccountType.CNMedia);
        GameRun.waitUntil(() -> told.contains("onLoginError"));

        CGMediaAccount.player = "渠道玩家甲";
        CGAccount.getInstance().login(CGAccountType.CNMedia);
        GameRun.waitUntil(() -> told.contains("onLoginSuccess"));
        // The session is the first argument of the first onLoginSuccess call, found through that
        // call's index in told.
        CGSessionBase session = (CGSessionBase) args.get(told.indexOf("onLoginSuccess"))[0];
        String first = session.getFpid();
        assertEquals(CGAccountType.CNMedia, session.getAccountType());
        // The media SDK received two login results in order: 1101 for the failed attempt, then 0
        // with the player name for the success.
        assertEquals("1101", CGMediaAccount.loginResults.get(0).result);
        assertEquals("0", CGMediaAccount.loginResults.get(1).result);
        assertEquals("渠道玩家甲", CGMediaAccount.loginResults.get(1).name);

        CGMediaAccount.player = "渠道玩家乙";
        CGAccountCN.getInstance().switchAccountMedia();
        // A later onLoginSuccess than the first one means the switch has finished, and the new
        // session must have a different fpid.
        GameRun.waitUntil(() -> told.lastIndexOf("onLoginSuccess") > told.indexOf("onLoginSuccess"));
        assertNotEquals(first, CGAccount.getInstance().getSession().getFpid());

        CGPaymentCNWrapper.setDelegate(callback);
        CGPaymentCNWrapper.startHelper("[\"com.game.gem60\"]");
        GameRun.waitUntil(() -> unity.size() == 1);
        assertEquals("com.game.gem60", new JSONArray(unity.get(0).getString(CGWrapperUtils.MESSAGE)).getJSONObject(0).getString("product_id"));
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-3");
        // A buy before any order params fails with a message that names the missing
        // setCnMediaPayOrderParam call.
        GameRun.waitUntil(() -> unity.size() == 2);
        assertEquals("lost call CGPayment.getInstance().setCnMediaPayOrderParam api.", lastUnityError());
        // Params without an amount are rejected with the ParamsError code.
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"product_id\":\"com.game.gem60\",\"product_name\":\"60钻石\"}");
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-3");
        GameRun.waitUntil(() -> unity.size() == 3);
        assertEquals(CGError.ParamsError.getErrCode(), new JSONObject(unity.get(2).getString(CGWrapperUtils.ERROR)).getInt("code"));
        // The amount is in fen: a decimal one is refused as a wrong amount.
        CGPaymentCNWrapper.setMediaChPayOrderParams("{\"product_id\":\"com.game.gem60\",\"product_name\":\"60钻石\",\"amount\":\"6.00\"}");
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-3");
        GameRun.waitUntil(() -> unity.size() == 4);
        assertEquals("amount,are lost!", lastUnityError());

        // An amount of 600 fen, that is 6 yuan, is accepted. The order is created on the server
        // but reported as unpaid, and it stays in CGMediaPay.incompleteOrders under the server's
        // first order id.
        String params = "{\"product_id\":\"com.game.gem60\",\"product_name\":\"60钻石\",\"amount\":\"600\"}";
        CGPaymentCNWrapper.setMediaChPayOrderParams(params);
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-3");
        GameRun.waitUntil(() -> unity.size() == 5);
        assertEquals("订单未支付", lastUnityError());
        assertEquals(game.server.orders().get(0).get("order_id").getAsString(), CGMediaPay.incompleteOrders.get(0).getOrderId());
        // payNextOrder has the media SDK pay the next order. After the params are set again, the
        // buy ends in OnPaymentPurchaseSuccessWithOrderId with the server's second order id.
        CGMediaPay.payNextOrder();
        CGPaymentCNWrapper.setMediaChPayOrderParams(params);
        CGPaymentCNWrapper.buy("com.game.gem60", "cargo-3");
        GameRun.waitUntil(() -> unity.size() == 6);
        assertEquals("OnPaymentPurchaseSuccessWithOrderId", unity.get(5).getString(CGWrapperUtils.CALLBACK_FUNCTION_NAME));
        assertEquals(game.server.orders().get(1).get("order_id").getAsString(), unity.get(5).getString(CGWrapperUtils.PROVIDER_ORDER_ID));
        // A manual completion pass queries the media SDK's incomplete orders exactly once.
        // GameRun.idle lets the query run before the count is read.
        CGPaymentCNWrapper.tryCompleteUnFinishPayWithHands();
        GameRun.idle();
        assertEquals(1, CGMediaPay.incompleteOrderQueries);

        // told is cleared so that the check sees only the calls logout makes, which must be a
        // single onLogout.
        told.clear();
        CGAccount.getInstance().logout();
        GameRun.idle();
        assertEquals(List.of("onLogout"), told);
    }
}
