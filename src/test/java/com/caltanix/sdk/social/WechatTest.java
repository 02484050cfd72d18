/*
 * Exercises the WeChat integration under Robolectric without the WeChat app installed, checking
 * the error codes that logins, shares and mini-program launches produce. Each test launches a game
 * through GameRun in setUp and closes it in tearDown. setUp also points the helper's singleton at
 * this instance's recording delegate. Replies from WeChat are simulated by running WXEntryActivity
 * on an intent built by WeChatApp.answer, so the entry activity's own handling decides what
 * reaches the callbacks. Delegate calls are kept as strings in delegateCalls, and login answers
 * are reduced to integer codes by codes() so a whole sequence is checked with one equality.
 */
package com.caltanix.sdk.social;

import android.content.Intent;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.WeChatApp;
import com.caltanix.sdk.shortlink.CGShortLinkManager;
import com.caltanix.sdk.social.wechat.CGMiniProgramType;
import com.caltanix.sdk.social.wechat.CGShareMiniProgramParams;
import com.caltanix.sdk.social.wechat.CGWechatHelper;
import com.caltanix.sdk.social.wechat.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.unity3d.player.DDUnityLaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    private GameRun game;
    /**
     * Each delegate callback appends one string here in call order, so a test can check order and
     * count together; JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<String> delegateCalls = new ArrayList<String>();
    private final CGWechatHelper.Delegate delegate = new CGWechatHelper.Delegate() {
        @Override
        public void onShareSuccess() {
            delegateCalls.add("share ok");
        }

        @Override
        public void onShareError(CGError err) {
            // Only the numeric code is recorded, as in "share 2015", so assertions compare codes
            // and not error messages.
            delegateCalls.add("share " + err.getErrCode());
        }

        @Override
        public void onDDSDKWXLaunchXMiniProgramFailCallback(CGError error) {
            delegateCalls.add("launch " + error.getErrCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        game = GameRun.launch();
        // CGWechatHelper is reached through getInstance, so the delegate is set on that shared
        // instance before each test to route callbacks into this test's list.
        CGWechatHelper.getInstance().setDelegate(delegate);
    }

    @After
    public void tearDown() {
        game.close();
    }

    /** Hands WXEntryActivity a response as the WeChat app sends it back to the game. */
    private WXEntryActivity answerFromWeChat(BaseResp resp, int command) {
        // setup() takes the activity through its creation lifecycle so it handles the response at
        // once; the activity is returned so a test can check whether it is finishing and what it
        // started next.
        return Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.answer(game.activity(), WXEntryActivity.class, resp, command)).setup().get();
    }

    /**
     * The state is always the same fixed string; only errCode and code vary, and code stays null
     * for the refused cases.
     */
    private static SendAuth.Resp authResponse(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = "fp_wechat_sdk";
        resp.code = code;
        return resp;
    }

    /**
     * Keeps the errors' order, so [2015, 2001] compares directly with List.of(2015, 2001).
     */
    private static List<Integer> codes(List<CGError> errors) {
        List<Integer> codes = new ArrayList<Integer>();
        for (CGError error : errors) {
            codes.add(error.getErrCode());
        }
        return codes;
    }

    @Test
    public void loginWithoutWeChatSaysSoEachTime() {
        Answers first = new Answers();
        Answers second = new Answers();
        CGDataControl.loginSocial("wechat", first);
        CGDataControl.loginSocial("wechat", second);
        // Each caller receives its own single answer of 2015, so the second call is neither
        // dropped nor merged with the first.
        assertEquals(List.of(2015), codes(first.errors));
        assertEquals(List.of(2015), codes(second.errors));
        assertFalse(CGWechatHelper.getInstance().isWeChatAppInstalled());
    }

    @Test
    public void weChatsLoginAnswersReachTheCallback() throws Exception {
        Answers answers = new Answers();
        CGDataControl.loginSocial("wechat", answers);
        // A cancelled login still finishes the entry activity, and the launcher activity is the
        // next one started.
        WXEntryActivity entry = answerFromWeChat(authResponse(BaseResp.ErrCode.ERR_USER_CANCEL, null), ConstantsAPI.COMMAND_SENDAUTH);
        assertTrue(entry.isFinishing());
        assertEquals(DDUnityLaunchActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        answerFromWeChat(authResponse(BaseResp.ErrCode.ERR_AUTH_DENIED, null), ConstantsAPI.COMMAND_SENDAUTH);
        // A code goes on to WeChat's token API, whose fixed host is out of reach here.
        answerFromWeChat(authResponse(BaseResp.ErrCode.ERR_OK, "auth-code-1"), ConstantsAPI.COMMAND_SENDAUTH);
        // The wait is needed because the last answer arrives asynchronously after the token
        // request; the four codes map, in order, to loginSocial itself, the cancel, the denial and
        // the code that could not be exchanged.
        GameRun.waitUntil(() -> answers.errors.size() == 4);
        assertEquals(List.of(2015, 2001, 2000, 2002), codes(answers.errors));

        // An update asks again with the last code and answers its own caller.
        Answers update = new Answers();
        // Only the new Answers object is expected to hear back; its single 2002 matches the failed
        // exchange of the last code.
        CGSocial.getInstance().onSocialUserUpdate("wechat", update);
        GameRun.waitUntil(() -> update.count() > 0);
        assertEquals(List.of(2002), codes(update.errors));

        // A mini program going back to the game is no login answer.
        WXLaunchMiniProgram.Resp back = new WXLaunchMiniProgram.Resp();
        back.extMsg = "{}";
        // The activity finishes, and answers still holds 4 entries, so this response type never
        // reaches the login callback.
        assertTrue(answerFromWeChat(back, ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM).isFinishing());
        assertEquals(4, answers.count());
    }

    @Test
    public void sharesWithoutWeChatReportItToTheDelegate() {
        CGWechatHelper wechat = CGWechatHelper.getInstance();
        wechat.shareText("今天通关了", CGWechatHelper.CGWXShareType.WXSceneSession);
        wechat.sharePicture("https://game.example/pic.png", CGWechatHelper.CGWXShareType.WXSceneTimeline);
        wechat.shareWebpage("https://game.example", "标题", "描述", "", CGWechatHelper.CGWXShareType.WXSceneSession);
        wechat.shareVideo("https://game.example/v.mp4", "标题", "描述", "", CGWechatHelper.CGWXShareType.WXSceneFavorite);
        wechat.shareWithMiniProgram(CGShareMiniProgramParams.strToObject(
                "{\"webpageUrl\":\"https://game.example\",\"payload\":\"room=9\",\"title\":\"来玩\",\"desc\":\"\",\"withShareTicket\":true,\"hdImagePath\":\"https://game.example/card.png\",\"miniProgramType\":0}"));
        // Lets posted work run so every share's error has reached the delegate before the list is
        // compared.
        GameRun.idle();
        // Five calls give five "share 2015" entries in call order, one for each share kind,
        // including the mini-program card.
        assertEquals(List.of("share 2015", "share 2015", "share 2015", "share 2015", "share 2015"), delegateCalls);
    }

    @Test
    public void aShareCardWithoutShareTicketKeepsItsImageAndType() {
        // withShareTicket, title and desc are absent, yet the image path is kept and
        // miniProgramType 2 maps to MINIPROGRAM_TYPE_PREVIEW.
        CGShareMiniProgramParams params = CGShareMiniProgramParams.strToObject(
                "{\"webpageUrl\":\"https://game.example\",\"payload\":\"room=9\",\"hdImagePath\":\"https://game.example/card.png\",\"miniProgramType\":2}");
        assertEquals("https://game.example/card.png", params.hdImagePath);
        assertEquals(CGMiniProgramType.MINIPROGRAM_TYPE_PREVIEW, params.MiniProgramType);
    }

    @Test
    public void miniProgramLaunchesGoToWeChatAndReportFailures() throws Exception {
        CGWechatHelper wechat = CGWechatHelper.getInstance();
        assertTrue(wechat.ddOpenLaunchWechatMiniProgramEnable());
        // Baseline of server events, so the first event caused by these calls is read at index
        // events.
        int events = game.server.events().size();
        // Trace for the delegate list: this small payload gives 2011, the 1025-character one gives
        // 2010, and the conversation launch before any user login gives 2012.
        wechat.openSDKWXLaunchMiniProgram("{\"level\":3}");
        wechat.openSDKWXLaunchMiniProgram("x".repeat(1025));
        wechat.launchMiniProgramConversation();

        List<String> business = new ArrayList<String>();
        // The business launch answers its own callback, not the delegate, with type name
        // OfficialAccount and 2011.
        wechat.launchBusinessWXMiniProgram(CGWechatHelper.getBusinessType(0), "{\"from\":\"shop\"}",
                (type, err) -> business.add(type + " " + (err == null ? "sent" : err.getErrCode())));
        assertEquals(List.of("OfficialAccount 2011"), business);

        // A unique user per run, so the server's token map proves a token was issued for this
        // login.
        String user = "fp-" + System.nanoTime();
        CGDataControl.logUserLogin(user);
        // After logUserLogin the same conversation launch gives 2011, the fourth delegate entry.
        wechat.launchMiniProgramConversation();
        GameRun.waitUntil(() -> delegateCalls.size() == 4);
        assertEquals(List.of("launch 2011", "launch 2010", "launch 2012", "launch 2011"), delegateCalls);
        assertTrue(game.server.miniProgramTokens().containsValue(user));
        GameRun.waitUntil(() -> game.server.events().size() >= events + 3);
        JsonObject event = game.server.events().get(events);
        // The first event after the baseline is the one logged for openSDKWXLaunchMiniProgram.
        assertEquals("cgsdk_vip_call_ddOpenSDKWXLaunchMiniProgram", event.get("event").getAsString());
    }

    @Test
    public void aDeepLinkFromAMiniProgramReachesTheShortLinkManager() {
        // The extra's deep_link value carries its own percent-encoded deep_link query parameter;
        // the manager is expected to keep that inner value decoded once.
        Intent intent = new Intent(game.activity(), WXEntryActivity.class).putExtra("_wxappextendobject_extInfo",
                "{\"deep_link\":\"https://game.example/open?deep_link=cgsdk%3A%2F%2Fwebshop%3Fitem%3D7\",\"action\":\"open_item\"}");
        // Started with no WeChat response in the intent, only the extInfo extra the activity
        // reads.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        assertEquals("cgsdk://webshop?item=7", CGShortLinkManager.getInstance().getDelayDeeplink().toString());
    }
}
