/*
 * Checks the social module on a game launched fresh for each test and closed afterwards. It covers
 * the social type lists published at start-up, calls made through callApi, a WeChat section with
 * an empty app_id, and Alipay login against the passport endpoint. callApi takes a method name,
 * its parameter types and a Bundle whose social_type names the platform.
 */
package com.caltanix.sdk.social;

import android.os.Bundle;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.social.wechat.CGWechatHelper;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private GameRun game;

    @Before
    public void setUp() throws Exception {
        game = GameRun.launch();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /**
     * Wraps a platform name under the social_type key that the Social.* calls are given.
     */
    private static Bundle socialType(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("social_type", type);
        return bundle;
    }

    @Test
    public void theStartPublishesTheSocialTypesAndAnswersQueries() {
        assertEquals(List.of("wechat", "douyin", "alipay", "mobile", "guest", "email"), CGDataControl.getSocialTypeList());
        assertEquals(List.of("wechat", "douyin", "alipay"), CGDataControl.getVerifiableSocialTypeList());
        assertEquals(List.of("wechat"), CGDataControl.getRecommendList());

        // "Douyin", written with a capital letter, still answers true. The unknown "qq" answers
        // false, and logout returns null.
        assertEquals(true, CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, socialType("Douyin")));
        assertEquals(false, CGDataControl.callApi("Social.isUserLoggedIn", new Class[]{Bundle.class}, socialType("qq")));
        assertNull(CGDataControl.callApi("Social.logout", new Class[]{Bundle.class}, socialType("wechat")));
    }

    @Test
    public void aWechatSectionWithoutItsAppIdLeavesWechatOut() throws Exception {
        // Clearing helperInitialized lets the WeChat helper initialize again from the config
        // below.
        CGWechatHelper.getInstance().helperInitialized = false; // as on a fresh start
        // An empty app_id leaves WeChat out of the verifiable list and keeps its helper disabled,
        // even though an app_key is present.
        CGSocial.getInstance().initialize(new JSONObject("{\"adapters\":[\"wechat\"],\"wechat\":{\"app_id\":\"\",\"app_key\":\"wechat-secret-2001\"}}"));
        assertEquals(List.of(), CGDataControl.getVerifiableSocialTypeList());
        assertFalse(CGSocial.getInstance().isHelperEnabled("wechat"));
    }

    @Test
    public void alipayLoginAsksThePassportAndReportsTheAlipayResult() throws Exception {
        Answers answers = new Answers();
        CGDataControl.loginSocial("alipay", answers);
        // The test waits for the first answer. The error list must then hold only
        // FailedToAliPayLoginAuth.
        GameRun.waitUntil(() -> answers.count() > 0);
        assertEquals(List.of(CGError.FailedToAliPayLoginAuth), answers.errors);
    }

    @Test
    public void alipayLoginRefusedByThePassportReportsTheNetworkError() throws Exception {
        // The passport endpoint points at a path the test server does not serve. The request
        // fails, and the error's extra text is the network-error retry message.
        RuntimeConstantsUtils.setChinaPassportEndpoint("http://127.0.0.1:18766/passport-missing/");
        Answers answers = new Answers();
        CGDataControl.loginSocial("alipay", answers);
        GameRun.waitUntil(() -> answers.count() > 0);
        assertEquals("网络异常请重试", answers.errors.get(0).getExtra());
    }
}
