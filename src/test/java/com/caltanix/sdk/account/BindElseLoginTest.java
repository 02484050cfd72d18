/*
 * Checks tryBindElseLogin. Logged out, or given the Express type, it reports UnknownAccountType. A
 * Douyin identity with no account of its own is bound to the logged-in guest, whose fpid stays. A
 * Douyin identity that already has an account switches the session to that account instead.
 */
package com.caltanix.sdk.account;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.caltanix.sdk.account.SocialBindTest.douyinAnswers;
import static com.caltanix.sdk.account.SocialBindTest.lastCallIs;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BindElseLoginTest {

    @Test
    public void douyinBindsANewAccountOrSwitchesToItsOwnUser() throws Exception {
        GameRun game = GameRun.launch();
        Delegate delegate = new Delegate();
        CGAccount.getInstance().setDelegate(delegate);
        // The signed-in Douyin user decides which identity the answers carry; here 抖音甲 gets an
        // account of its own.
        DouYinOpenApi.signedInUser = "抖音甲";
        CGAccount.getInstance().login(CGAccountType.DouYin);
        douyinAnswers(game);
        lastCallIs(delegate, "onLoginSuccess");
        String douyinUser = delegate.session.getFpid();
        CGAccount.getInstance().logout();

        // No one is logged in, so this only adds an error and the test sends no Douyin answer.
        CGAccount.getInstance().tryBindElseLogin(CGAccountType.DouYin);
        CGAccount.getInstance().createNewExpressAccount();
        lastCallIs(delegate, "onLoginSuccess");
        String guest = delegate.session.getFpid();
        CGAccount.getInstance().tryBindElseLogin(CGAccountType.Express);
        // One error from the logged-out call and one from the Express type.
        assertEquals(List.of(CGError.UnknownAccountType, CGError.UnknownAccountType), delegate.errors);

        DouYinOpenApi.signedInUser = "抖音新";
        CGAccount.getInstance().tryBindElseLogin(CGAccountType.DouYin);
        douyinAnswers(game);
        // true: the new Douyin identity was bound to the current guest, and the session keeps the
        // guest's fpid.
        lastCallIs(delegate, "onBindOrLoginSuccess true");
        assertEquals(guest, CGAccount.getInstance().getSession().getFpid());

        CGAccount.getInstance().logout();
        CGAccount.getInstance().createNewExpressAccount();
        lastCallIs(delegate, "onLoginSuccess");
        DouYinOpenApi.signedInUser = "抖音甲";
        CGAccount.getInstance().tryBindElseLogin(CGAccountType.DouYin);
        douyinAnswers(game);
        // false: 抖音甲 already has an account, so the SDK logs in as it instead.
        lastCallIs(delegate, "onBindOrLoginSuccess false");
        assertEquals(douyinUser, CGAccount.getInstance().getSession().getFpid());
        // The user id held by ContextConstantUtils follows the switched session too.
        assertEquals(douyinUser, ContextConstantUtils.getUserId());
    }
}
