// Stand-in for the Douyin open SDK's entry (the Douyin app and its SDK are not rebuilt here).
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {

    private static DouYinOpenSDKConfig config;

    /** The stand-in has no debug output to switch. */
    public static void setDebuggable(boolean debug) {
    }

    public static void initConfig(DouYinOpenSDKConfig sdkConfig) {
        config = sdkConfig;
    }

    /** Null before initConfig, as the SDK gives no API without a client key. */
    public static DouYinOpenApi create(Activity activity) {
        return config == null || config.clientKey == null ? null : new DouYinOpenApi(activity, config.clientKey);
    }
}
