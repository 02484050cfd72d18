/*
 * Tests the survey helper on a launched game. openWjxSurvey starts the full-screen web view
 * activity, which loads a URL built from the survey id and the query. It shows a loading dialog
 * until the page finishes and answers the delegate once for each opening, with null for a finished
 * survey and a CGError otherwise. setUp launches a fresh game before each test and tearDown closes
 * it. The error test closes the game and relaunches it itself, so tearDown still has a game to
 * close.
 */
package com.caltanix.sdk.marketing;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.marketing.wjx.CGWjxHelper;
import com.caltanix.sdk.marketing.wjx.FullScreenWebViewActivity;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.view.DDCommonLoadingDialog;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WjxSurveyTest {

    private GameRun game;
    /**
     * Holds every delegate answer in arrival order. The error test indexes into it, for example
     * results.get(3) is the fourth answer.
     */
    private final List<CGError> results = new ArrayList<CGError>();
    /**
     * The delegate only appends each answer to results, so the assertions read the answers back in
     * order.
     */
    private final CGWjxHelper.OpenWjxSurveyDelegate delegate = results::add;

    @Before
    public void setUp() throws Exception {
        game = GameRun.launch();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /** Opens the survey as the game does and returns the survey screen the player sees. */
    private FullScreenWebViewActivity open(String surveyId, JsonObject query) {
        CGWjxHelper.getInstance().openWjxSurvey(surveyId, query, delegate);
        // openWjxSurvey only starts an intent from the game activity. The screen is built from
        // that intent here, so that its onCreate and WebView setup run.
        Intent started = shadowOf(game.activity()).getNextStartedActivity();
        return Robolectric.buildActivity(FullScreenWebViewActivity.class, started).setup().get();
    }

    /**
     * A main-frame GET request that carries just enough for the web view client's
     * shouldOverrideUrlLoading to read the target URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void aFinishedSurveyClosesTheScreenAndReportsSuccess() {
        JsonObject query = new JsonObject();
        query.addProperty("uid", "fp-1");
        query.addProperty("level", 12);
        FullScreenWebViewActivity survey = open("8841", query);
        WebView webView = survey.webView;
        // The query properties are added in insertion order as name=value pairs after the survey
        // id's .aspx path. The number 12 appears as the text 12.
        assertEquals("http://127.0.0.1:18766/vm/8841.aspx?uid=fp-1&level=12", shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DDCommonLoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Robolectric does not load pages, so onPageFinished is called by hand. That call hides
        // the loading dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Moving to another survey page does not complete the survey, so nothing is reported yet.
        // Only the join/complete URL below finishes the screen and reports a single null.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("http://127.0.0.1:18766/vm/8841.aspx?page=2"));
        assertTrue(results.isEmpty());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("http://127.0.0.1:18766/wjx/join/complete.aspx?sojumpindex=3"));
        assertTrue(survey.isFinishing());
        assertEquals(1, results.size());
        assertEquals(null, results.get(0));
    }

    @Test
    public void theSecureSurveyPageLoadsNoPlainHttpContent() {
        FullScreenWebViewActivity survey = open("8841", null);
        // Pressing Back closes the screen, so the helper is not left with a survey open.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, survey.webView.getSettings().getMixedContentMode());
        survey.onBackPressed();
    }

    @Test
    public void aQueryValueLeftNullStillOpensTheSurvey() {
        JsonObject query = new JsonObject();
        query.addProperty("uid", "fp-1");
        query.add("guild", JsonNull.INSTANCE);
        FullScreenWebViewActivity survey = open("8841", query);
        // A JsonNull value is written with an empty value, which gives "guild=" at the end of the
        // URL.
        assertTrue(shadowOf(survey.webView).getLastLoadedUrl().endsWith("/vm/8841.aspx?uid=fp-1&guild="));
        survey.onBackPressed();
    }

    @Test
    public void backOrReturnToGameCancels() {
        // Back on the first survey and the return-game button on the second each report
        // CGUserCancelled, one answer per opening.
        open("8841", null).onBackPressed();
        FullScreenWebViewActivity survey = open("8842", null);
        TextView returnGame = survey.findViewById(ResourceUtils.getId(survey, "return_game"));
        assertEquals("返回游戏", returnGame.getText().toString());
        returnGame.performClick();
        assertTrue(survey.isFinishing());
        assertEquals(List.of(CGError.CGUserCancelled, CGError.CGUserCancelled), results);
    }

    @Test
    public void theSurveyAnswersItsErrors() throws Exception {
        CGWjxHelper wjx = CGWjxHelper.getInstance();
        FullScreenWebViewActivity survey = open("8841", null);
        // Opening a second survey while the first is still shown is refused with
        // CGFunctionExecuting. Back on the first then gives CGUserCancelled, and an empty survey
        // id gives CGParamsError, in that order.
        wjx.openWjxSurvey("8842", null, delegate);
        survey.onBackPressed();
        wjx.openWjxSurvey("", null, delegate);
        assertEquals(List.of(CGError.CGFunctionExecuting, CGError.CGUserCancelled, CGError.CGParamsError), results);

        // A game whose config has no survey section.
        wjx.moduleInitialized = false;
        // Clearing moduleInitialized lets initialize run again with an empty config. After that,
        // opening a survey reports CGUnConfiguredFPCS as the fourth answer.
        wjx.initialize(new JSONObject());
        wjx.openWjxSurvey("8841", null, delegate);
        assertEquals(CGError.CGUnConfiguredFPCS, results.get(3));

        // With the game closed there is no activity to start the survey from, so the answer is
        // CGActivityIsNull. The game is relaunched because tearDown closes it once more.
        game.close();
        wjx.openWjxSurvey("8841", null, delegate);
        assertEquals(CGError.CGActivityIsNull, results.get(4));
        game = GameRun.launch();
    }
}
