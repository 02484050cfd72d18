// Stand-in for an advertising channel's account SDK (not rebuilt here), loaded as the media-channel
// plug-in under the manifest's cg_media_channel_class_path. It logs in the channel player that a
// test names, with a made-up channel uid and a token the channel signs for it, or answers the
// error a test sets; it logs out, and keeps what the SDK tells it.
package com.adchannel.sdk;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChAccount;
import com.caltanix.sdk.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CGMediaAccount extends CGAbstractMediaChAccount {

    /** The player signed in to the channel; a test names it. */
    public static String player = "渠道玩家";
    /** The channel's answer to the next login instead of the player; a test sets it. */
    public static CGError nextError;
    /** What the SDK told the channel: new users' fpids and login results. */
    public static final List<String> newUsers = new ArrayList<String>();
    public static final List<CGMediaLoginResultBean> loginResults = new ArrayList<CGMediaLoginResultBean>();
    public static boolean loggedIn;

    @Override
    public void loginMedia(CGCallback callback) {
        if (nextError != null) {
            CGError error = nextError;
            nextError = null;
            callback.onError(error);
            return;
        }
        String uid = DeviceUtils.md5("adchannel:" + player).substring(0, 12);
        try {
            JSONObject user = new JSONObject()
                    .put("platUid", uid)
                    .put("platToken", DeviceUtils.md5(uid + ":" + ContextConstantUtils.getConfigParams("media_channel_secret")))
                    .put("displayName", player)
                    .put("extraJson", "{}");
            loggedIn = true;
            callback.onSuccess(user);
        } catch (JSONException e) {
            callback.onError(CGError.LoginFailed);
        }
    }

    @Override
    public void switchAccount(CGCallback callback) {
        loginMedia(callback);
    }

    @Override
    public void logOutMedia(CGCallback callback) {
        loggedIn = false;
        callback.onSuccess(new JSONObject());
    }

    @Override
    public void newUser(String fpid) {
        newUsers.add(fpid);
    }

    @Override
    public void afterLoginDoSomething(CGMediaLoginResultBean bean) {
        loginResults.add(bean);
    }
}
