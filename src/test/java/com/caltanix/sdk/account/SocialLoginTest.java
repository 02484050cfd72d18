/*
 * Checks the login window's row of other ways to log in. The WeChat item fails with a toast and a
 * login_fail event in mode 3, and the delegate gets no call. The Douyin item logs in once the
 * DouYinEntryActivity answer is built.
 */
package com.caltanix.sdk.account;

import android.content.Intent;

import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.social.douyin.douyinapi.DouYinEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    /**
     * Item positions in the row; tapLoginItem doubles them to skip the children between items.
     */
    private static final int WECHAT_ITEM = 0;
    private static final int DOUYIN_ITEM = 1;

    @Test
    public void wechatIsNotInstalledAndDouyinLogsIn() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = Screen.showLogin();
        Screen.tap("checked_iv");

        Screen.tapLoginItem(WECHAT_ITEM);
        GameRun.waitUntil(() -> "请安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(delegate.calls.isEmpty());
        // The failure reaches the fake analytics server as a login_fail event whose mode property
        // is 3.
        GameRun.waitUntil(() -> game.server.events().stream().anyMatch(event -> event.get("event").getAsString().equals("login_fail")
                && event.getAsJsonObject("properties").get("mode").getAsString().equals("3")));

        Screen.tapLoginItem(DOUYIN_ITEM);
        // The Douyin tap starts an activity whose component is DouYinEntryActivity; building it
        // from that intent delivers the answer.
        Intent douyinAnswer = shadowOf(game.activity().getApplication()).getNextStartedActivity();
        assertEquals(DouYinEntryActivity.class.getName(), douyinAnswer.getComponent().getClassName());
        Robolectric.buildActivity(DouYinEntryActivity.class, douyinAnswer).setup();
        GameRun.waitUntil(() -> !delegate.calls.isEmpty());
        assertEquals(List.of("onLoginSuccess"), delegate.calls);
        assertEquals(CGAccountType.DouYin, delegate.session.getAccountType());
        // The session takes the Douyin user's name as its sns name.
        assertEquals("抖音玩家", delegate.session.getSnsName());
    }
}
