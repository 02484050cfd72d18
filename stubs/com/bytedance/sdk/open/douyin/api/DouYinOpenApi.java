// Stand-in for the Douyin open SDK's API (the Douyin app and its SDK are not rebuilt here). An
// authorize request is answered as the Douyin app would after the player agrees: the caller's
// entry activity is started with a made-up auth code for the request's state and scopes, issued to
// the Douyin user signed in to the Douyin app.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;

import java.util.UUID;

public class DouYinOpenApi {

    /** The Douyin user signed in to the Douyin app on this device. */
    public static String signedInUser = "抖音玩家";

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean authorize(Authorization.Request request) {
        Authorization.Response response = new Authorization.Response();
        response.authCode = clientKey + "-" + signedInUser + "-" + UUID.randomUUID().toString().replace("-", "");
        response.state = request.state;
        response.grantedPermissions = request.scope;
        Intent intent = new Intent().setComponent(new ComponentName(activity.getPackageName(), request.callerLocalEntry));
        activity.getApplicationContext().startActivity(response.toIntent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /** Hands the response an intent carries to the handler; an intent with none is an error intent. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Authorization.Response response = Authorization.Response.fromIntent(intent);
        if (response == null) {
            handler.onErrorIntent(intent);
            return false;
        }
        handler.onResp(response);
        return true;
    }
}
