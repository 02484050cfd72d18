/*
 * Sends a periodic online heartbeat to the account server while the game has turned monitoring on
 * and its activity is in the foreground. A main-looper Handler carries one message code: each
 * message sends a "behaviorData" POST, and the reply or error callback queues the next one through
 * reportLater. Every send checks hasMessages first, so at most one heartbeat is pending. Static
 * fields share the report session across calls: is_login stays 1 until the server returns a
 * session id, which later reports send back. The session resets when the game stops monitoring or
 * the activity returns after more than a minute in the background.
 */
package com.caltanix.sdk.account.cn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountUrlManager;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserOnlineReportHelper implements Proguard {
    private static String TAG = "UserOnlineReportHelper";
    /**
     * The gap between heartbeats: 300000 ms is five minutes.
     */
    private static final long ONLINE_MONITOR_DELAY_TIME = 300000;//ms
    /**
     * After 60000 ms (one minute) in the background, a return to the foreground starts a new
     * report session.
     */
    private static final long ONLINE_MONITOR_TIMEOUT = 60000;//ms
    private static final int USER_ONLINE_REPORT_RUN = 0x42;
    private static boolean isOnlineMonitorFirst = true;  // 用户在线第一次标记
    /**
     * Set on every activity stop; its starting value of 0 makes the first activity start always
     * begin a new session.
     */
    private static long onlineMonitorbackTimeStamp = 0; // 后台初始时间戳
    private static boolean isGameStartOnlineMonitor;//游戏开始在线用户上报
    private static String backEndSessionId; // 后端返回SessionID
    /**
     * True while the heartbeat runs: the game has started monitoring and the activity is started.
     */
    private boolean isReporting;
    /**
     * Bound to the main looper, so heartbeats are queued and started on the main thread whatever
     * thread calls in.
     */
    private Handler heartBeatHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "heartBeatHandler " + msg.what);
            if (msg.what == USER_ONLINE_REPORT_RUN) {
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, "heartBeatHandler USER_ONLINE_REPORT_RUN");
                int status = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 0);
                // Status 2 skips the request but keeps the loop alive by posting the message again
                // after the same delay.
                if (status != 2) {
                    onLineMonitorReport();
                } else {
                    if (!hasMessages(USER_ONLINE_REPORT_RUN)) {
                        LogUtil.terminal(LogUtil.LogType.e, null, TAG, "heartBeatHandler sandmessage again" + msg.what);

                        sendEmptyMessageDelayed(USER_ONLINE_REPORT_RUN, ONLINE_MONITOR_DELAY_TIME);
                    }
                }
            }
        }

    };

    public static class SingletonHolder {
        /**
         * Created the first time getInstance loads the holder class.
         */
        private static final UserOnlineReportHelper instance = new UserOnlineReportHelper();
    }

    private UserOnlineReportHelper() {
    }

    public static UserOnlineReportHelper getInstance() {
        return SingletonHolder.instance;
    }

    public void onActivityStart() {
        // Example: stopped at t=0 and started at t=90000 ms gives 90000 > 60000, so is_login goes
        // back to 1 and the old session id is dropped; started at t=30000, the session continues.
        if ((System.currentTimeMillis() - onlineMonitorbackTimeStamp) > ONLINE_MONITOR_TIMEOUT) {
            isOnlineMonitorFirst = true;
            backEndSessionId=null;
        }
        intenUserOnlineMonitor(true);
    }

    public void onActivityStop() {
        onlineMonitorbackTimeStamp = System.currentTimeMillis();
        intenUserOnlineMonitor(false);
    }

    /**
     * The game-level switch; stopping also wipes the stored "idcard_verify_PI" value and resets
     * the session, while the activity callbacks only pause and resume.
     */
    public void userOnlineMonitor(boolean isStart) {
        if (isStart) {
            isGameStartOnlineMonitor = true;
        } else {
            isGameStartOnlineMonitor = false;
            clearOnLineStatus();
        }
        intenUserOnlineMonitor(isStart);
    }

    public void intenUserOnlineMonitor(boolean isStart) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "intenUserOnlineMonitor：" + isStart);
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "isGameStartOnlineMonitor：" + isGameStartOnlineMonitor);
        // Reporting needs both the game switch and a started activity; callbacks that arrive after
        // a stop see false and do not reschedule.
        isReporting = isStart && isGameStartOnlineMonitor;
        if (!isStart) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "intenUserOnlineMonitor mTimer cancel");
            if (heartBeatHandler != null && heartBeatHandler.hasMessages(USER_ONLINE_REPORT_RUN)) {
                // Only the pending message is removed; a request already sent still calls back,
                // and reportLater then declines to queue another.
                heartBeatHandler.removeMessages(USER_ONLINE_REPORT_RUN);
            }
        } else {
            if (isGameStartOnlineMonitor && heartBeatHandler != null && !heartBeatHandler.hasMessages(USER_ONLINE_REPORT_RUN)) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "intenUserOnlineMonitor heartBeatHandler start");
                // Sent without delay so the first report goes out at once; the hasMessages check
                // keeps a second start from running two loops.
                heartBeatHandler.sendEmptyMessage(USER_ONLINE_REPORT_RUN);
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, "intenUserOnlineMonitor heartBeatHandler start fail");
            }
        }
    }

    private void clearOnLineStatus() {
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "idcard_verify_PI");
        isOnlineMonitorFirst = true;
        backEndSessionId = null;
    }

    private void reportLater() {
        if (isReporting && !heartBeatHandler.hasMessages(USER_ONLINE_REPORT_RUN)) {
            heartBeatHandler.sendEmptyMessageDelayed(USER_ONLINE_REPORT_RUN, ONLINE_MONITOR_DELAY_TIME);
        }
    }

    protected void onLineMonitorReport() {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "onLineMonitorReport");
        final HashMap<String, String> reportAttrMap = new HashMap<>();
        reportAttrMap.put("method", "behaviorData");
        reportAttrMap.put("game_id", ContextConstantUtils.getGameId());
        reportAttrMap.put("l", DeviceUtils.getLanguage(Locale.getDefault()));

        String fpid = ContextConstantUtils.getUserId();
        if (!TextUtils.isEmpty(fpid)) {
            reportAttrMap.put("fpid", fpid);
        }

        // Stays 1 until a reply carries a non-empty session_id.
        if (isOnlineMonitorFirst) {
            reportAttrMap.put("is_login", "1");
        } else {
            reportAttrMap.put("is_login", "0");
        }

        int status = LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "verify_idcard_status", 0);
        reportAttrMap.put("verify_idcard_status", String.valueOf(status));

        // The stored "idcard_verify_PI" value is preferred for "user". The device GUID replaces it
        // only when it is empty and the Android ID is non-empty; otherwise the value stays as
        // read.
        String deviceCode = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "idcard_verify_PI", null);

        if (TextUtils.isEmpty(deviceCode) && !TextUtils.isEmpty(DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext()))) {
            deviceCode = DeviceUtils.retrieveOrCreateGuid(ContextConstantUtils.getActiveContext());
        }

        reportAttrMap.put("user", deviceCode);

        // Left out until the server has returned a session id.
        if (!TextUtils.isEmpty(backEndSessionId)) {
            reportAttrMap.put("session_id", backEndSessionId);
        }
        reportAttrMap.put("session_key", ContextConstantUtils.getSessionKey());
        // The URL is chosen from the method name already in the map.
        String url = CGAccountUrlManager.getAccountPassportClientUrl(reportAttrMap.get("method"));

        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "onLineMonitorReport Url = " + url);

        // Every reply except a JSON parse error, and every network error, schedules the next
        // heartbeat 5 minutes later while reporting runs and none is pending; a parse error or a
        // null reply stops the loop until the next start.
        CGJsonRequest jsonRequest = new CGJsonRequest(CGJsonRequest.Method.POST, url, reportAttrMap,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        if (json == null) {
                            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "fail to send behaviorData");
                        } else {
                            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "Succeed to send onLineMonitorReport: " + json.toString());

                            int status = 0;

                            try {
                                status = json.getInt("status");
                                if (status == 1) {
                                    JSONObject data = json.getJSONObject("data");
                                    if (data.has("session_id")) {
                                        backEndSessionId = data.getString("session_id");
                                    }
                                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "Succeed to send isOnlineMonitorFirst: " + isOnlineMonitorFirst);

                                    // The flag flips only once a non-empty session id is known, so
                                    // a success without session_id keeps is_login at 1.
                                    if (isOnlineMonitorFirst && !TextUtils.isEmpty(backEndSessionId)) {
                                        isOnlineMonitorFirst = false;
                                    }
                                    reportLater();
                                } else {
                                    // A status other than 1 still reschedules, but leaves is_login
                                    // and the session id unchanged.
                                    reportLater();
                                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, "Succeed to send onLineMonitorReport status: " + status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                LogUtil.terminal(LogUtil.LogType.e, null, TAG, "time calibrate error!");
                reportLater();
            }
        });

        jsonRequest.setNetworkExtendedParameters(RequestHelper.getNetworkExtendedParameters());
        // The signature covers the same map that is sent, so every parameter must be in the map
        // before this call.
        jsonRequest.setAuth(EncryptionUtils.makeSignatureV3(reportAttrMap));
        // 20000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry uses the same
        // timeout.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        NetworkUtils.add(jsonRequest);
    }
}
