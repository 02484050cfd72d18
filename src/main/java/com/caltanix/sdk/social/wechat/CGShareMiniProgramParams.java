/*
 * Holds the settings for sharing a WeChat mini program card and can build them from a JSON string.
 * Callers either set the public fields through the setters or call strToObject, which reads each
 * key with opt getters so that a missing key falls back instead of failing.
 */
package com.caltanix.sdk.social.wechat;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CGShareMiniProgramParams {
    public String webpageUrl; // 兼容低版本的网页链接
    public String payload; // 小程序页面路径
    /**
     * Defaults to release, which is also what strToObject leaves when the JSON gives no usable
     * type.
     */
    public CGMiniProgramType MiniProgramType = CGMiniProgramType.MINIPROGRAM_TYPE_RELEASE; //正式版:0，测试版:1，体验版:2
    public String title; // 小程序消息title
    public String desc; // 小程序消息desc
    public boolean withShareTicket;
    public String hdImagePath; //本地路径

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setWithShareTicket(boolean withShareTicket) {
        this.withShareTicket = withShareTicket;
    }

    public void setHdImagePath(String hdImagePath) {
        this.hdImagePath = hdImagePath;
    }

    public void setMiniProgramType(CGMiniProgramType miniProgramType) {
        MiniProgramType = miniProgramType;
    }

    /**
     * Never returns null: on malformed JSON the fields stay at defaults, and a missing key leaves
     * only its own field at its default.
     */
    public static CGShareMiniProgramParams strToObject(String params) {
        CGShareMiniProgramParams instance = new CGShareMiniProgramParams();
        try {
            // Only this constructor can throw JSONException here, since the opt getters below do
            // not, so a malformed string leaves every field untouched.
            JSONObject json = new JSONObject(params);
            // optString yields an empty string, not null, for a missing key, so these fields come
            // out as "" rather than null.
            instance.setWebpageUrl(json.optString("webpageUrl"));
            instance.setPayload(json.optString("payload"));
            instance.setTitle(json.optString("title"));
            instance.setDesc(json.optString("desc"));
            // A missing key gives false.
            instance.setWithShareTicket(json.optBoolean("withShareTicket"));
            instance.setHdImagePath(json.optString("hdImagePath"));
            // optInt returns 0 when the key is missing or not numeric, which maps to release; a
            // value outside 0 to 2, for example 5, matches no case and keeps the default release.
            int miniProgramType = json.optInt("miniProgramType");
            switch(miniProgramType) {
                case 0:
                    instance.setMiniProgramType(CGMiniProgramType.MINIPROGRAM_TYPE_RELEASE);
                    break;
                case 1:
                    instance.setMiniProgramType(CGMiniProgramType.MINIPROGRAM_TYPE_TEST);
                    break;
                case 2:
                    instance.setMiniProgramType(CGMiniProgramType.MINIPROGRAM_TYPE_PREVIEW);
                    break;
            }
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.d, null, "CGShareMiniProgramParams", "[CGShareMiniProgramParams] strToObject is error:" + e.getMessage());
        }
        return instance;
    }
}
