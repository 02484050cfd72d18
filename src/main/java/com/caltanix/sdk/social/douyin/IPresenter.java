package com.caltanix.sdk.social.douyin;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.caltanix.sdk.CGCallback;

import org.json.JSONObject;

/**
 * Douyin login operations that the helper forwards through an AOP proxy.
 */
public interface IPresenter {


    /**
     * 初始化
     * @param config
     */
    void initialize(JSONObject config) throws Exception;

    /**
     * 登录
     * @param completion
     */
    void login(CGCallback completion);
    /**
     *  用户信息回调
     * @param completion
     */
    void userUpdate(CGCallback completion);

    /**
     * 获取意图
     * @param intent
     * @param eventHandler
     */
    void handleIntent( Intent intent, IApiEventHandler eventHandler);

    /**
     * 处理返回结果
     * @param baseResp
     */
    void onResp(BaseResp baseResp);

    /**
     * 处理请求
     * @param baseReq
     */
    void onReq(BaseReq baseReq);

    /**
     * 错误回调
     * @param intent
     */
    void onErrorIntent( Intent intent);
}
