/*
 * Sets up push registration through the XGPush library as a process-wide singleton and keeps the
 * resulting registration token. DDPushInit first enables debug logging, then applies per-vendor
 * ids and keys from a JSON config. It then turns on vendor channels, creates a notification
 * channel and starts registration. The registration callback stores the token and forwards any
 * non-empty one to CGTpushHelper.sendRegistrationToken, and setRegisterId lets a token obtained
 * elsewhere take the same path. Because setChannelParams runs before enableOtherPush and
 * registerPush, the vendor values are already set when registration starts.
 */
package com.caltanix.sdk.caffeine.tpush;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONObject;

public class DDPushManager {

    public interface PushNotificationCallBack{}

    /**
     * Public, so callers can read or change it directly; onPause clears it.
     */
    public boolean isForeGround = false;

    private static String TAG = DDPushManager.class.getSimpleName();
    /**
     * Latest registration token, written by the registerPush callback or by setRegisterId; it is
     * null until one of them sets it.
     */
    private String mRegisterId = null;

    /**
     * JSON keys of the vendor sections read by setChannelParams. A section is applied only when it
     * holds both the APP_ID and APP_KEY keys.
     */
    private static String XIAOMI = "xiaomi";
    private static String MEIZU = "meizu";
    private static String OPPO = "oppo";
    private static String APP_ID = "app_id";
    private static String APP_KEY = "app_key";

    private DDPushManager() {
    }

    /**
     * The holder class is loaded only on the first getInstance call. JVM class initialisation
     * makes that single creation happen once, even across threads.
     */
    private static class SingletonHolder {
        private static DDPushManager INSTANCE = new DDPushManager();
    }

    public static DDPushManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null or partial ddPushObj does not stop registration, because setChannelParams catches any
     * exception, logs it and returns.
     */
    public void DDPushInit(boolean isDebug, Context context, JSONObject ddPushObj) {

        LogUtil.terminal(
                new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logType(CGLog.LogType.rum)
                        .logs(String.format("get tencent DDPushInit. isDebug：%s", isDebug))
                        .build()
        );

        XGPushConfig.enableDebug(context, isDebug);
        setChannelParams(ddPushObj);
        XGPushConfig.enableOtherPush(context.getApplicationContext(), true);
        // The channel id cg_notification_ch_id is fixed here, so anything that posts to this
        // channel must use the same id.
        XGPushManager.createNotificationChannel(context.getApplicationContext(),
                "cg_notification_ch_id", "cg消息通知", true, true, true, null);

        // The result arrives only through this callback, so getRegisterId can still return null
        // right after DDPushInit returns.
        XGPushManager.registerPush(context.getApplicationContext(), new XGIOperateCallback() {

            @Override
            public void onSuccess(Object data, int pos) {

                if (data != null) {
                    // Concatenation turns any non-null data into its string form. An empty result
                    // is stored in mRegisterId but is not sent.
                    mRegisterId = data + "";
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logType(CGLog.LogType.rum)
                                    .logs("get tencent push register success. token：" + mRegisterId)
                                    .build()
                    );
                    if (!TextUtils.isEmpty(mRegisterId)) {
                        CGTpushHelper.getInstance().sendRegistrationToken(mRegisterId);
                    }
                } else {
                    LogUtil.terminal(
                            new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                    .logLevel(CGLog.LogLevel.e)
                                    .logType(CGLog.LogType.rum)
                                    .logs("get tencent push register fail. token：" + null)
                                    .build()
                    );
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // A failed registration is only logged with data; errCode and msg are ignored, and
                // mRegisterId keeps its previous value.
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.e)
                                .logType(CGLog.LogType.rum)
                                .logs("tencent push register fail. token：" + data)
                                .build()
                );
            }
        });

    }

    private void setChannelParams(JSONObject ddPushObj) {

        // Vendor values are set on the application held by ContextConstantUtils, not on the
        // context passed to DDPushInit.
        Application application = ContextConstantUtils.getApplication();
        try {
            // Each vendor section is optional and handled the same way. For example, a config
            // holding only the XIAOMI section with both keys sets just those two values and leaves
            // the other vendors unset.
            if (ddPushObj.has(XIAOMI)) {
                JSONObject xiaomiObj = ddPushObj.getJSONObject(XIAOMI);

                LogUtil.terminal(
                        new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .logs("ddPush xiaomi:" + xiaomiObj.toString())
                                .build()
                );

                // A section missing either key is logged but otherwise skipped, so a lone app_id
                // is never applied.
                if (xiaomiObj.has(APP_ID) && xiaomiObj.has(APP_KEY)) {
                    XGPushConfig.setMiPushAppId(application, xiaomiObj.getString(APP_ID));
                    XGPushConfig.setMiPushAppKey(application, xiaomiObj.getString(APP_KEY));
                }
            }

            if (ddPushObj.has(MEIZU)) {
                JSONObject meizuObj = ddPushObj.getJSONObject(MEIZU);
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .logs("ddPush meizu:" + meizuObj.toString())
                                .build()
                );

                if (meizuObj.has(APP_ID) && meizuObj.has(APP_KEY)) {
                    XGPushConfig.setMzPushAppId(application, meizuObj.getString(APP_ID));
                    XGPushConfig.setMzPushAppKey(application, meizuObj.getString(APP_KEY));
                }
            }
            if (ddPushObj.has(OPPO)) {
                JSONObject oppoObj = ddPushObj.getJSONObject(OPPO);
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                                .logLevel(CGLog.LogLevel.d)
                                .logType(CGLog.LogType.rum)
                                .logs("ddPush OPPO:" + oppoObj.toString())
                                .build()
                );
                if (oppoObj.has(APP_ID) && oppoObj.has(APP_KEY)) {
                    XGPushConfig.setOppoPushAppId(application, oppoObj.getString(APP_ID));
                    XGPushConfig.setOppoPushAppKey(application, oppoObj.getString(APP_KEY));
                }
            }
        } catch (Exception e) {
            // All three sections share one try block. An exception in one section, such as a value
            // that is not a JSON object, also skips every section after it.
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("[DDSdk Error]:ddPush.config not exist or parse fail")
                            .build()
            );
        }

    }

    public String getRegisterId() {
        return mRegisterId;
    }

    /**
     * Overwrites the stored token even when the input is null or empty. Only a non-empty token is
     * logged and sent to CGTpushHelper.
     */
    public void setRegisterId(String registerId) {
        this.mRegisterId = registerId;
        if (!TextUtils.isEmpty(registerId)) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logType(CGLog.LogType.rum)
                            .logs("[DDSdk]setRegisterId and run register token")
                            .build()
            );
            CGTpushHelper.getInstance().sendRegistrationToken(this.mRegisterId);
        }
    }

    /**
     * Only clears isForeGround and logs; registration and the stored token are left as they are.
     */
    public void onPause() {
        isForeGround = false;
        Log.e(TAG, "应用不在前台");
    }


}
