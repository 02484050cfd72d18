/*
 * Checks binding Douyin, WeChat and a phone to a guest, both from the user centre and from the
 * game's bind calls. The fake Douyin API's signedInUser decides which Douyin user answers each
 * authorization. A first player logs in with Douyin and binds a phone, creating the Douyin
 * identity and the number that later binds collide with. A second player, a guest, binds a
 * different Douyin user and fails a WeChat bind for lack of a client. The guest then fails to bind
 * the first player's Douyin account and phone, and the delegate's errors list is counted to tell
 * these failures apart.
 */
package com.caltanix.sdk.account;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.social.douyin.douyinapi.DouYinEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.caltanix.sdk.account.EmailLoginTest.waitForToast;
import static com.caltanix.sdk.account.UserCentreTest.bindPhone;
import static com.caltanix.sdk.account.UserCentreTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialBindTest {

    /** The Douyin app answers the authorization request. */
    static void douyinAnswers(GameRun game) {
        // Builds DouYinEntryActivity from the intent the SDK last started, completing
        // authorization as the Douyin app would; it must follow the call that sent the request, or
        // there is no started intent to read.
        Robolectric.buildActivity(DouYinEntryActivity.class, shadowOf(game.activity().getApplication()).getNextStartedActivity()).setup();
    }

    static void lastCallIs(Delegate delegate, String call) throws InterruptedException {
        // Matches only the newest delegate call, since earlier steps leave older calls in the
        // list; the isEmpty check keeps the index from going to -1.
        GameRun.waitUntil(() -> !delegate.calls.isEmpty() && delegate.calls.get(delegate.calls.size() - 1).equals(call));
    }

    @Test
    public void userCentreBindsDouyinAndConflictsKeepTheirOwnText() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        // Another player: Douyin 抖音甲 with phone 13700137000.
        DouYinOpenApi.signedInUser = "抖音甲";
        Screen.logInAndRefresh(() -> {
            CGAccount.getInstance().login(CGAccountType.DouYin);
            douyinAnswers(game);
        });
        // bindMobile(null) opens the bind-phone dialog, which bindPhone fills with the right code.
        CGAccount.getInstance().bindMobile(null);
        GameRun.idle();
        bindPhone(game, "13700137000", true);
        lastCallIs(delegate, "onBindAccountSuccess");
        CGAccount.getInstance().logout();

        // Cleared so that the exact list asserted below holds only the second player's calls.
        delegate.calls.clear();
        Screen.logInAndRefresh(() -> CGAccount.getInstance().createNewExpressAccount());
        CGAccount.getInstance().showUserCenter();
        GameRun.waitUntil(() -> Screen.byId("bind_douyin_tv") != null);
        DouYinOpenApi.signedInUser = "抖音乙";
        Screen.tap("bind_douyin_tv");
        douyinAnswers(game);
        GameRun.waitUntil(() -> Screen.byId("douyin_name_tv") != null);
        assertEquals("抖音乙(已绑定)", text("douyin_name_tv"));
        Screen.tap("com_funplus_sdk_account_close_button");
        assertEquals(List.of("onLoginSuccess", "onBindAccountSuccess", "onCloseUserCenter"), delegate.calls);

        CGAccount.getInstance().showUserCenter();
        GameRun.waitUntil(() -> Screen.byId("bind_wx_tv") != null);
        Screen.tap("bind_wx_tv");
        waitForToast("请安装微信客户端");
        Screen.tap("com_funplus_sdk_account_close_button");
        lastCallIs(delegate, "onCloseUserCenter");
        // The WeChat failure is reported as onBindAccountError just before the close call.
        assertEquals("onBindAccountError", delegate.calls.get(delegate.calls.size() - 2));

        // A bind with no account type fails with AccountBindError.
        CGAccount.getInstance().bind();
        lastCallIs(delegate, "onBindAccountError");
        assertEquals(CGError.AccountBindError.getErrCode(), delegate.errors.get(delegate.errors.size() - 1).getErrCode());

        DouYinOpenApi.signedInUser = "抖音甲";
        CGAccount.getInstance().bind(CGAccountType.DouYin);
        douyinAnswers(game);
        GameRun.waitUntil(() -> delegate.errors.size() == 3);
        // The first player already owns this Douyin user, so the bind fails with its own message
        // text rather than a shared one.
        assertEquals("绑定失败，该抖音已注册", delegate.errors.get(2).getMessage());

        CGAccount.getInstance().bindMobile(null);
        GameRun.idle();
        bindPhone(game, "13700137000", true);
        GameRun.waitUntil(() -> delegate.errors.size() == 4);
        // The number belongs to the first player, giving AccountBoundToOther and a toast of its
        // own.
        assertEquals(CGError.AccountBoundToOther.getErrCode(), delegate.errors.get(3).getErrCode());
        waitForToast("绑定失败，该账号已绑定其他用户");
    }
}
