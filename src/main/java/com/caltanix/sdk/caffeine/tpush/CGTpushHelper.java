/*
 * Push helper, loaded by CGCaffeine, that starts the push SDK, registers the device token at
 * CGCaffeine's register URL, and reports push open events to the BI endpoint. Login drives both
 * network paths: onUserLogin reloads the persisted queue of campaign ids, sends its head as an
 * open event, then sends the current register id. The queue is drained one entry at a time: each
 * successful report's callback removes the head, rewrites the file and sends the next, so an entry
 * leaves the queue only after a success response. writeCustomQueue adds and persists ids, and the
 * queue object doubles as the lock for those changes.
 */
package com.caltanix.sdk.caffeine.tpush;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.caffeine.BaseCaffeineHelper;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.internal.CGStringRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.suiteproxy.CGSPrivacyDataManager;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables push notification and register device token using Tpush.
 * <br />
 */
public class CGTpushHelper extends BaseCaffeineHelper {

    private static final String LOG_TAG = CGTpushHelper.class.getSimpleName();
    /**
     * Evaluates to "7.1.0.0.0" and is only written to the debug log in initialize.
     */
    private static final String SUB_MODULE_VERSION
            = String.format("%s.%s", "7.1.0.0", 0);
    private static final CGTpushHelper instance = new CGTpushHelper();
    private static final String API_ADD_DEVICE_PRO = "https://device-registry.example/register";
    private static final String API_ADD_DEVICE_DEV = "https://sandbox-registry.example/register";
    /**
     * Appended as the last '#'-separated field before hashing in sendRegistrationToken.
     */
    private static final String SALT = "<SALT>";
    /**
     * Name of the file checked through getFileStreamPath and passed to ObjectStorageUtils for
     * reading and writing the campaign id queue.
     */
    private static final String CUSTOM_IDS = "TpushCustomIds";
    /**
     * Null until getCustomQueue or writeCustomQueue runs; sendCustomQueueFirst and
     * sendCustomQueueNext do nothing while it is null. The methods that change it synchronize on
     * this object.
     */
    private        Deque<String> customQueue;
    /**
     * Static and non-final: caffeinePushEventReport overwrites it with the BI endpoint whenever
     * one is set. Later calls keep that value even if the endpoint becomes empty again.
     */
    private static String API_PUSH_EVENT_HOOK = "https://events.example/log";

    /**
     * @return the singleton instance of this helper.
     */
    public static CGTpushHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        try {
            // Debug mode for the push SDK is the inverse of the production flag.
            boolean isDebug = !RuntimeConstantsUtils.isProduction();
            // Any exception here is logged as a rum error and not rethrown, so CGCaffeine still
            // records this helper as enabled.
            DDPushManager.getInstance().DDPushInit(isDebug, ContextConstantUtils.getActiveContext(), config);
        }catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("initialize").eTag("caffeine-tpush-init-callback").logs("tpush fail").build());
        }
    }

    @Override
    public void onUserLogin(String funplusId) {
        // Without an id nothing is sent: neither the queued open events nor the token.
        if (TextUtils.isEmpty(funplusId)) {
            return;
        }
        // Reports the campaign ids of notifications tapped while nobody was logged in.
        getCustomQueue(ContextConstantUtils.getActiveContext());
        // Only the head goes out here; the rest follow one by one from the report's success
        // callback.
        sendCustomQueueFirst();

        String registerId = DDPushManager.getInstance().getRegisterId();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).logs("tpush onUserLogin:" + funplusId + " token:" + registerId).build());

        //Once the user is logged in, send the current register id to the server if there is one
        if (!TextUtils.isEmpty(registerId)){
            sendRegistrationToken(registerId);
        }
    }
    /**
     * Posts the register id with game, user and device fields plus an MD5 signature, then tells
     * the listener whether the request succeeded. With no logged-in user id or an empty token, it
     * only logs and returns without storing anything.
     */
    public void sendRegistrationToken(final String pushRegisterId) {
        LogUtil.LogType logType = LogUtil.LogType.e;
        LogUtil.NetLogType netLogType = LogUtil.NetLogType.rum;
        LogUtil.terminal(logType, netLogType, LOG_TAG, "sendRegistrationToken start");
        String userId = ContextConstantUtils.getUserId();
        if(TextUtils.isEmpty(userId) || TextUtils.isEmpty(pushRegisterId)) {
            logType = LogUtil.LogType.e;
            netLogType = LogUtil.NetLogType.rum;
            LogUtil.terminal(logType, netLogType, LOG_TAG, "sendRegistrationToken push token register fail, not login");
            return;
        }

        // Stored before the request, so the value is kept even when registration fails.
        ContextConstantUtils.setNormalKV("CGSDK_push_token", pushRegisterId);
        final Bundle params = new Bundle();
        params.putString("game_id", ContextConstantUtils.getGameId());
        params.putString("funplus_id", userId);
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();
        // game_user_id is optional. When it is missing, it is left out of both the signature and
        // the body.
        if (userInfo != null && userInfo.getGameUserId() != null) {
            params.putString("game_user_id", userInfo.getGameUserId());
        }

        params.putString("push_type", "tpush");
        params.putString("os_type", "Android");
        params.putString("os_version", CGSPrivacyDataManager.getInstance().getOsVersion());
        params.putString("device_info", CGSPrivacyDataManager.getInstance().getDeviceName());
        params.putString("lang", "zh_CN");
        params.putString("channel_id", "8");
        // This push_token comes from the privacy data manager, not from pushRegisterId. The
        // argument is used only for the rum properties and the listener.
        params.putString("push_token", CGSPrivacyDataManager.getInstance().getPushToken());
        params.putString("client_version", Integer.toString(DeviceUtils.getGameVersionCode(ContextConstantUtils.getActiveContext())));
        params.putString("timezone", DeviceUtils.getCurrentTimeZone());
        // Signature input is the values ordered by their keys' alphabetical order, joined by '#',
        // then the salt. For example, keys a=1 and b=2 give "1#2#" followed by SALT, and the MD5
        // of that becomes "s".
        List<String> keyList = new ArrayList(params.keySet());
        Collections.sort(keyList);
        List valueList = new ArrayList();
        Iterator keyIterator = keyList.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            valueList.add(params.getString(key));
        }

        String queryValues = TextUtils.join("#", valueList) + "#" + SALT;
        String signature = DeviceUtils.md5(queryValues);
        // Added after the signature is computed, so "s" is not part of its own input.
        params.putString("s", signature);
        JSONObject jsonParams = new JSONObject();
        try {
            // Every Bundle value was put as a String, so the body is a flat JSON object of
            // strings, including "s".
            for (String k : params.keySet()) {
                jsonParams.put(k, params.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure nothing is sent and the listener is not called.
            return;
        }

        // Read at call time, so a URL replaced by a later domain check is used by later calls.
        String registerUrl = CGCaffeine.getInstance().getRegisterUrl();
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "SendRegistrationTokenToBI registerUrl = " + registerUrl + " params = " + params.toString());
        final JsonObject properties = new JsonObject();
        properties.addProperty("push_token", pushRegisterId);
        properties.addProperty("funplus_id", ContextConstantUtils.getUserId());
        // Captured before the request, so the callbacks use the listener current at send time even
        // if it is changed or cleared before the response.
        CGCaffeine.OnReceivePushNotificationListener notificationListener = CGCaffeine.getNotificationListener();
        NetworkUtils.add(new JsonObjectRequest(registerUrl, jsonParams, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                // Both callbacks trace the same registerPushToken event, differing only in status
                // true or false.
                properties.addProperty("status", true);
                new RumTraceNormalEvent("registerPushToken", properties).trace();
                VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + properties.toString(), 1);
                if (null != notificationListener) {
                    notificationListener.onPushRegisterReady(true, pushRegisterId);
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                properties.addProperty("status", false);
                new RumTraceNormalEvent("registerPushToken", properties).trace();
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("Failed to send registration token to server").build());
                VerificationUtils.FunctionSendToPc("result", "onPushRegisterReady:" + properties.toString(), 1);
                // A failed registration asks the connectivity checker to recheck the caffeine
                // domains, whose callback can replace the register URL for later attempts.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.CAFFEINE_MODULE);
                if (null != notificationListener) {
                    notificationListener.onPushRegisterReady(false, pushRegisterId);
                }
            }
        }));
    }

    /**
     * Builds one BI event from locally stored game, user and server ids and posts it, with a
     * signature in the URL. app_id prefers bi_app_key, then the last game id, else
     * "never_install". Any exception is caught and printed, and nothing is sent.
     */
    public void caffeinePushEventReport(final BiSingleEventName eventName, final HashMap<String, Object> props) {
        final Context context = ContextConstantUtils.getActiveContext();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.e).logs(String.format("caffeinePushEventReport %s", eventName.name())).build());
        try {


            // The same millisecond timestamp goes into the body's ts, the URL and the signature,
            // so the three match.
            String timestamp = ""+System.currentTimeMillis();
            JSONObject caffeinePushEventJson = new JSONObject();
            caffeinePushEventJson.put("data_version", "2.0");

            String gameId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_GAMEID", null);
            String biAppKey = LocalStorageUtils.retrieve(context, "bi_app_key", null);
            // For example, with bi_app_key missing and the stored game id "g1", app_id becomes
            // "g1".
            if(TextUtils.isEmpty(biAppKey) && TextUtils.isEmpty(gameId)){
                caffeinePushEventJson.put("app_id", "never_install");
            }else if(!TextUtils.isEmpty(biAppKey)){
                caffeinePushEventJson.put("app_id", biAppKey);
            }else {
                caffeinePushEventJson.put("app_id", gameId);
            }

            caffeinePushEventJson.put("ts", timestamp);
            caffeinePushEventJson.put("event", eventName.name());

            // Also decides whether the queue advances: only a stored user id lets the success
            // callback move to the next queued entry.
            String userId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_USERID", null);
            if (userId != null) {
                caffeinePushEventJson.put("user_id", userId);
            } else {
                caffeinePushEventJson.put("user_id", "never_login");
            }

            // Starts from the caller's props, so campaign_id and app_focus carry over. The fixed
            // keys put below overwrite any entry of the same name.
            JSONObject eventProperties = new JSONObject(props);
            eventProperties.put("os", "fcm");
            String serverId = LocalStorageUtils.retrieve(context, "CONTEXT_UTILS_RECENTLY_SERVERID", null);
            if (serverId != null) {
                eventProperties.put("gameserver_id", serverId);
            } else {
                eventProperties.put("gameserver_id", "never_update_user_info");
            }

            // app_focus must be a Boolean when present. Any other type, or null, throws, and the
            // outer catch drops the event.
            if(props.containsKey("app_focus")){
                boolean appFocus= (boolean) props.get("app_focus");
                eventProperties.put("app_focus", appFocus);
            }

            eventProperties.put("push_status", "ok");
            eventProperties.put("fail_reason", "none");
            caffeinePushEventJson.put("properties", eventProperties);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeinePushEvent = " + caffeinePushEventJson.toString()).build());
            String signature = EncryptionUtils.makeSignature(eventName.getTag(), timestamp, eventName.getKey());
            String biEndpoint = CGBi.getInstance().getEndpoint();
            if(!TextUtils.isEmpty(biEndpoint)){
                API_PUSH_EVENT_HOOK = biEndpoint ;
            }
            // The event's tag and key sign the request; the key is used only for the signature and
            // does not appear in the URL.
            String requestUrl = API_PUSH_EVENT_HOOK + "?tag=" + eventName.getTag() + "&timestamp=" + timestamp + "&num=1&signature=" + signature;
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeine adm events flushed, request url = " + requestUrl + " message = : " + caffeinePushEventJson.toString()).build());
            NetworkUtils.add(new CGStringRequest(requestUrl, caffeinePushEventJson.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // userId is the value read before the request, not re-read at response time.
                    if(userId != null){
                        sendCustomQueueNext(context);
                    }
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeine fcm events flushed, request: " + response).build());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failure leaves the queue head in place, so it is sent again on the next
                    // login. The BI domain is rechecked.
                    CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CAFFEINE_MODULE).logLevel(CGLog.LogLevel.d).logs("caffeine adm events flushed, error: " + error.toString()).build());
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads from the file on every call and replaces the in-memory queue; a read error keeps the
     * previous value, or starts an empty queue when there was none.
     */
    public synchronized Deque<String> getCustomQueue(Context context){
        // An absent file means no ids were ever written, so the queue starts empty.
        File queueFile = context.getFileStreamPath(CUSTOM_IDS);
        if(queueFile.exists()) {
            try {
                customQueue = (Deque<String>) ObjectStorageUtils.readState(context,CUSTOM_IDS);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (customQueue == null) {
                customQueue = new LinkedBlockingDeque<>();
            }
        }else{
            customQueue = new LinkedBlockingDeque<>();
        }
        return customQueue;
    }

    public void writeCustomQueue(Context context,String data){
        // Loads any persisted ids first, so the add extends them instead of overwriting the file
        // with only the new id.
        if (customQueue == null){
            customQueue = getCustomQueue(context);
        }

        if (customQueue != null){
            synchronized (customQueue){
                customQueue.add(data);
                try {
                    // Rewrites the whole queue on each add. A failed write keeps the id in memory
                    // only.
                    ObjectStorageUtils.writeState(customQueue,context,CUSTOM_IDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    //Only send the first data. The subsequent data waits for the callback.
    public void sendCustomQueueFirst(){
        // Reads only the in-memory queue, so callers must load it first, as onUserLogin does
        // through getCustomQueue.
        if (customQueue != null){
            synchronized (customQueue){
                if (customQueue.isEmpty()){
                    return;
                }
                // peek leaves the id in place; it is removed only by sendCustomQueueNext after the
                // server accepts the report.
                String campaignId = customQueue.peek();
                HashMap<String, Object> props = new HashMap<>();
                props.put("campaign_id", campaignId);
                // Replayed entries are reported as open events with app_focus false.
                props.put("app_focus", false);
                caffeinePushEventReport(BiSingleEventName.open, props);
            }
        }
    }

    //Drop the reported head entry, persist the queue and send the next one
    public void sendCustomQueueNext(Context context){
        if (customQueue != null){
            synchronized (customQueue){
                if (customQueue.isEmpty()){
                    return;
                }
                // add appends at the tail, so the head is still the entry that
                // sendCustomQueueFirst reported.
                customQueue.removeFirst();
                try {
                    // Persisted before the next send, so the removed id is not read back from the
                    // file on the next load.
                    ObjectStorageUtils.writeState(customQueue,context,CUSTOM_IDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Continues through the network callback until the queue is empty or a report
                // fails. For ids [a, b], a's success removes a and sends b, and b's success then
                // leaves the queue empty.
                sendCustomQueueFirst();
            }
        }

    }
}
