/*
 * Logs in through Douyin with CGDataControl.loginSocial and passes the authorization answer to
 * DouYinEntryActivity by hand. A good answer gives one success whose uid and access_token are the
 * same code, starting with the client key. Answers changed to error codes -2 and -1, and an intent
 * that carries no response, map in that order to user-cancelled, login-failed and unknown errors.
 */
package com.caltanix.sdk.social;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.GameRun;
import com.caltanix.sdk.social.douyin.douyinapi.DouYinEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DouyinTest {

    /** The intent with which the Douyin app (its stand-in) answered the authorization request. */
    private static Intent douyinAnswer(GameRun game) {
        // getNextStartedActivity takes the answer off the application's started-activity queue, so
        // each call uses up one started intent.
        Intent answer = shadowOf(game.activity().getApplication()).getNextStartedActivity();
        assertEquals(DouYinEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    @Test
    public void douyinLoginGivesTheSocialUserAndErrorsReachTheCallback() throws Exception {
        GameRun game = GameRun.launch();
        Answers answers = new Answers();
        CGDataControl.loginSocial("douyin", answers);
        DouYinEntryActivity entry = Robolectric.buildActivity(DouYinEntryActivity.class, douyinAnswer(game)).setup().get();
        assertTrue(entry.isFinishing());
        String code = answers.successes.get(0).getString("uid");
        assertTrue(code.startsWith("dy2001clientkey-"));
        assertEquals(code, answers.successes.get(0).getString("access_token"));

        // Each real answer is parsed, its errorCode is overwritten and it is rebuilt into an
        // entry-activity intent. -2 gives CGUserCancelled and -1 gives LoginFailed.
        for (int errorCode : new int[]{-2, -1}) {
            CGDataControl.loginSocial("douyin", answers);
            Authorization.Response response = Authorization.Response.fromIntent(douyinAnswer(game));
            response.errorCode = errorCode;
            Robolectric.buildActivity(DouYinEntryActivity.class, response.toIntent(new Intent(game.activity(), DouYinEntryActivity.class))).setup();
        }
        CGDataControl.loginSocial("douyin", answers);
        // The real answer is taken off the queue but not used. The entry activity instead gets an
        // empty intent, which is reported as ErrorUnknown.
        douyinAnswer(game);
        Robolectric.buildActivity(DouYinEntryActivity.class, new Intent(game.activity(), DouYinEntryActivity.class)).setup();
        assertEquals(1, answers.successes.size());
        assertEquals(List.of(CGError.CGUserCancelled, CGError.LoginFailed, CGError.ErrorUnknown), answers.errors);
    }
}
