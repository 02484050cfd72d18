/*
 * Defines the operations that CGWechatHelper forwards to its presenter, with one method for each
 * helper call and the same arguments.
 */
package com.caltanix.sdk.social.wechat;

import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public interface IPresenter {
    /**
     * May throw; the helper marks itself initialized only after this returns normally, so a
     * failure here leaves room for a retry.
     */
    void initialize(JSONObject config) throws Exception;

    void setDelegate(CGWechatHelper.Delegate delegate);

    void login(CGCallback cb);

    void userUpdate(CGCallback cb);

    void logout();

    void onResume();

    void onReq(BaseReq baseReq);

    /**
     * The helper filters out null requests and responses before it calls onReq or onResp, so these
     * two never receive null from it.
     */
    void onResp(BaseResp baseResp);

    void handleIntent(Intent intent, IWXAPIEventHandler iwxapiEventHandler);

    /**
     * The boolean results of this method and of isWeChatAppInstalled are returned to helper
     * callers unchanged.
     */
    boolean ddOpenLaunchWechatMiniProgramEnable();

    void openSDKWXLaunchMiniProgram(String data);

    void launchMiniProgramConversation();

    void shareText(String text, CGWechatHelper.CGWXShareType shareType);

    void sharePicture(final String picPath, CGWechatHelper.CGWXShareType shareType);

    void shareWebpage(final String url, final String title, final String description, final String thumbPath, CGWechatHelper.CGWXShareType shareType);

    void shareVideo(final String videoUrl, final String title, final String description, final String thumbPath, CGWechatHelper.CGWXShareType shareType);

    boolean isWeChatAppInstalled();

    void launchBusinessWXMiniProgram(final CGWechatHelper.CGWXMiniProgramBusinessType businessType, final String businessExt, final CGWechatHelper.OnLaunchWXMiniProgramCallback cb);

    void getUserData(CGCallback cb);

    void shareWithMiniProgram(CGShareMiniProgramParams params);

}
