/*
 * Thin static bridge from Unity to the CGReyunHelper singleton, for event tracking with or without
 * parameters and for reading attribution info.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.marketing.reyun.CGReyunHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

public class CGReyunWrapper {
    private static final String LOG_TAG = CGReyunWrapper.class.getSimpleName();
    public static CGSDKUnityCallBack internlUnityCallback;

    /**
     * 事件追踪
     * @param name 事件名称
     */
    public static void trackEvent (String name) {
        CGReyunHelper.getInstance().traceData(name);
    }

    /**
     * paramsJson is passed on as a single string, not parsed here.
     */
    public static void traceEvent(String eventName, String paramsJson) {
        // The helper receives the parameter text exactly as Unity sent it.
        CGReyunHelper.getInstance().traceDataWithParam(eventName, paramsJson);
    }

    public static String getAttributionInfo () {
        // Returns the helper's attribution string unchanged.
        return CGReyunHelper.getInstance().getAttribution();
    }
}
