/*
 * Handles a broadcast carrying a JSON string extra named notification. It parses the package name,
 * payload, campaign id and push id, then delivers the payload to the registered push listener or
 * saves it to local storage. It then starts the app's launcher activity in a new task. About one
 * second later, a Timer task reports an open event through CGTpushHelper when a recent user id is
 * stored, and queues the campaign id otherwise. The steps match CGTramolineActivity, except that
 * no finish step is needed.
 */
package com.caltanix.sdk.caffeine.tpush.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.caffeine.tpush.CGTpushHelper;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DispatchNotificationReceiver extends BroadcastReceiver {

    private static String LOG_TAG = DispatchNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String notification = intent.getStringExtra("notification");
        CGCaffeine.OnReceivePushNotificationListener notificationListener = CGCaffeine.getNotificationListener();
        // Logs the listener object itself, so its string form appears in the message.
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("receive notification listener is: " + notificationListener)
                        .build()
        );

        // curPackage stays empty when no activity is tracked as current. The listener is only
        // called when the notification's package_name equals this value.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        String curPackage = "";
        if (activity != null) {
            curPackage = ContextConstantUtils.getCurrentActivity().getPackageName();
        }
        String packageName = null;
        String msg = "";
        String campaignId = null;
        String pushId = null;
        // Any exception from parsing is caught below, leaving the remaining fields at their
        // defaults: null, or empty for the payload.
        try {
            JSONObject jsonObject = new JSONObject(notification);
            if (jsonObject.has("package_name")) {
                packageName = jsonObject.getString("package_name");
            }
            if (jsonObject.has("payload")) {
                msg = jsonObject.getString("payload");
            }
            if (jsonObject.has("campaign_id")) {
                campaignId = jsonObject.getString("campaign_id");
            }
            if (jsonObject.has("push_id")) {
                pushId = jsonObject.getString("push_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a listener registered, the payload is delivered only if the notification targets
        // the current activity's package. Without a listener, a flag and the payload are stored,
        // the payload under <package_name>_push.
        if (notificationListener != null) {
            if (packageName != null && packageName.equals(curPackage)) {
                notificationListener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), msg);
            }
        } else {
            LocalStorageUtils.save(context, "push_reback_open", true);
            LocalStorageUtils.save(context, packageName + "_push", msg);
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("save notification: " + packageName + "_push")
                            .build()
            );
        }
        // A receiver's context has no task of its own, so the launch needs FLAG_ACTIVITY_NEW_TASK.
        // The component is the first launcher activity found for this package.
        ComponentName componentName = new ComponentName(context.getPackageName(), getLauncherClass(context.getPackageName(), context));
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(componentName);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("dispatch notification: " + notification)
                        .build()
        );
        // Copies the locals into final variables so the anonymous TimerTask can capture them.
        final String finalCampaignId = campaignId;
        final String finalPushId = pushId;
        // The report runs on a Timer thread about one second later, after onReceive has returned,
        // so it relies on the process staying alive until then. The Timer ends its thread after it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Nothing is reported without a campaign id. With a stored recent user id, an open
                // event is sent with app_focus false, and push_id is added only when non-empty.
                // Without a user id, the campaign id is queued through writeCustomQueue.
                if (finalCampaignId != null) {
                    // context is the one passed to onReceive, still in use here after onReceive
                    // has returned.
                    String userId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);
                    if (userId != null) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("campaign_id", finalCampaignId);
                        map.put("app_focus", false);//通知访问他的时候 游戏应该是不去的
                        if (!TextUtils.isEmpty(finalPushId)) {
                            map.put("push_id", finalPushId);
                        }
                        CGTpushHelper.getInstance().caffeinePushEventReport(BiSingleEventName.open, map);
                    } else {
                        CGTpushHelper.getInstance().writeCustomQueue(context, finalCampaignId);
                    }
                }
                timer.cancel();
            }
        }, 1000);

    }

    /**
     * Asks the package manager for this package's activities that handle MAIN with the LAUNCHER
     * category, and returns the class name of the first match.
     */
    private String getLauncherClass(String packageName, Context context) {
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.setPackage(packageName);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
        ResolveInfo resolveInfo = resolveInfoList.iterator().next();
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.name;
        }
        return null;
    }

}
