/*
 * Acts as a short-lived screen opened for a push notification. It reads a JSON string extra named
 * notification, hands the payload to the registered push listener or saves it to local storage,
 * brings the app's launcher activity forward, and calls finish about one second later. If the
 * extra is missing or empty, it only relaunches the launcher activity and schedules finish. The
 * delayed task also reports an open event for the campaign through CGTpushHelper when a recent
 * user id is stored, and queues the campaign id otherwise.
 */
package com.caltanix.sdk.caffeine.tpush;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CGTramolineActivity extends Activity {

    private static String LOG_TAG = "\u3010CGTpush\u3011CGTramolineActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(LOG_TAG,  "onCreate");
        String notification = getIntent().getStringExtra("notification");
        // An absent or empty extra means there is nothing to parse or report. The app is still
        // brought forward, and the activity finishes after 1000 ms.
        if (TextUtils.isEmpty(notification)) {
            JumpLauncherActivity(this);
            // Each Timer owns one background thread. Cancelling it inside its own task lets that
            // thread end after the single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                    timer.cancel();
                }
            }, 1000);
            return;
        }
        Log.e(LOG_TAG,  "onCreate 2");
        CGCaffeine.OnReceivePushNotificationListener notificationListener = CGCaffeine.getNotificationListener();
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("receive notification listener is: " + (notificationListener == null ? "null" : "not null"))
                        .build()
        );

        // curPackage stays empty when no activity is tracked as current. The listener below is
        // only called when the notification's package_name equals this value.
        Activity activity = ContextConstantUtils.getCurrentActivity();
        String curPackage = "";
        if (activity != null) {
            curPackage = ContextConstantUtils.getCurrentActivity().getPackageName();
        }
        String packageName = null;
        String msg = "";
        String campaignId = null;
        String pushId = null;
        // Each key is optional, and a missing key keeps its default: null, or empty for the
        // payload. A parse failure is printed to standard error, and any fields read before it
        // keep their values.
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
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With a listener registered, the payload is delivered at once, but only if the
        // notification targets the current activity's package; otherwise nothing is delivered or
        // stored. Without a listener, a flag and the payload are saved instead, the payload under
        // <package_name>_push, e.g. com.example.app_push.
        if (notificationListener != null) {
            if (packageName != null && packageName.equals(curPackage)) {
                // The first argument is a fixed source label. The second is the foreground state
                // as tracked by ContextConstantUtils.
                notificationListener.onReceivePushNotification("google", ContextConstantUtils.getIsAppInForeground(), msg);
            }
        } else {
            LocalStorageUtils.save(this, "push_reback_open", true);
            LocalStorageUtils.save(this, packageName + "_push", msg);
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("save notification: " + packageName + "_push")
                            .build()
            );
        }

        JumpLauncherActivity(this);

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("dispatch notification: " + notification)
                        .build()
        );

        // Copies the locals into final variables so the anonymous TimerTask can capture them.
        final String finalCampaignId = campaignId;
        final CGTramolineActivity context = this;
        final String finalPushId = pushId;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Nothing is reported without a campaign id. With a stored recent user id, an open
                // event is sent with app_focus false, and push_id is added only when non-empty.
                // Without a user id, the campaign id goes to writeCustomQueue instead.
                if (finalCampaignId != null) {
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
                // finish runs after the report step in every branch, so this activity stays alive
                // for about one second after the launcher is started.
                finish();
                timer.cancel();
            }
        }, 1000);

    }

    /**
     * Starts the package's launcher activity by explicit component in a new task, so the app opens
     * at its launcher entry.
     */
    private void JumpLauncherActivity(Context context){
        ComponentName componentName = new ComponentName(context.getPackageName(), getLauncherClass(context.getPackageName(), context));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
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
