/*
 * Runs a singleton authorization flow for the "alipay" type. login stores the callback, and authV2
 * fetches an auth string from the passport endpoint. doAuth then runs AuthTask.authV2 on one
 * pooled thread while a second thread waits for its result and posts it to a main-thread handler.
 * The handler turns the status into success, cancel or error on the stored callback. A 4000 ms
 * timeout can cancel the task, but it is armed only by onResume and paused by onPause, with the
 * unused time carried across pauses; isAuthing gates both.
 */
package com.caltanix.sdk.social.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.internal.CGURLRequestUtils;
import com.caltanix.sdk.internal.URLRequestCallBack;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CGAlipayHelper extends BaseSocialHelper {
    private static final String LOG_TAG = CGAlipayHelper.class.getSimpleName();

    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.1.0", 0);

    private static CGAlipayHelper instance;

    private boolean enable = false;
    /**
     * Message "what" for auth results; the handler ignores any other message.
     */
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Atomic because it is written from the request callback, the handler and doAuth on different
     * threads.
     */
    private final AtomicBoolean isAuthing = new AtomicBoolean(false);
    /**
     * Only the latest login's callback is kept; a second login before the first finishes replaces
     * it.
     */
    private CGCallback callback;
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == SDK_AUTH_FLAG) {
                // Clearing the flag and removing the timeout first keeps a pending timeout from
                // cancelling a later auth and stops onResume from re-arming it.
                isAuthing.set(false);
                mHandler.removeCallbacks(timeoutRunnable);
                @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                String resultStatus = authResult.getResultStatus();
                // Stays 1 only for logging when the status is missing or not numeric; the branch
                // below still compares the raw status string.
                int errorCode = 1;
                try {
                        errorCode  = Integer.parseInt(resultStatus);
                } catch (Exception e) {
                    // 非数字状态码时保留默认错误码
                }
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "social").logLevel(CGLog.LogLevel.d).logType(CGLog.LogType.rum).methodName("aliay_auth").logs(LOG_TAG + " authUrlForAlipay authResult:" + authResult).errorCode(errorCode).build());
                // 判断resultStatus 为“9000”且result_code
                // 为“200”则代表授权成功
                if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {

                    // The auth code serves as both uid (empty string when null) and access token
                    // (may stay null).
                    String uid = authResult.getAuthCode() == null ? "" : authResult.getAuthCode();
                    String accessToken = authResult.getAuthCode();

                    SocialUser user = new SocialUser(uid, "", "", "", "", accessToken);

                    if(callback != null) {
                        callback.onSuccess(user.toJson());
                    }

                } else if(TextUtils.equals(resultStatus, "6001")) {
                    if(callback != null) {
                        callback.onError(CGError.FailedToAliPayLoginCancel);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(CGError.FailedToAliPayLoginAuth);
                    }
                }
            }
        }
    };

    private static final String authUrlForAlipayPath = "/api/v6/authUrlForAlipay";
    /**
     * Cached pool because each auth submits two tasks and one blocks on the other; a single-thread
     * pool would never run the waited-on task.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Future<Map<String, String>> future;
    private Runnable timeoutRunnable;
    /**
     * Timeout budget in ms, reduced by elapsed time on each pause and reset to 4000 by doAuth.
     */
    private long remainingTime = 4000;
    /**
     * Zero means the countdown has not started for this auth, so pausing subtracts nothing.
     */
    private long lastStartTime;

    private CGAlipayHelper() {
    }

    /**
     * Created on first call; CGSocial reaches it through reflection.
     */
    public static CGAlipayHelper getInstance() {
        if (instance == null) {
            instance = new CGAlipayHelper();
        }
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // Once enabled, a later initialize is ignored. A disabled helper stays uninitialized and
        // can be initialized again.
        if (isHelperInitialized()) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        this.helperConfig = helperConfig;
        // "enable" defaults to false, so without it login reports CGModuleNotInstall.
        helperInitialized = helperConfig.optBoolean("enable");
        enable = helperInitialized;
    }

    @Override
    public boolean isUserLoggedIn() {
        // Always true, so CGSocial reports a logged-in user whenever this helper is registered.
        return true;
    }

    @Override
    public void userUpdate(CGCallback callback) {
    }

    @Override
    public void login(CGCallback callback) {
        // A null callback starts no auth at all.
        if (callback == null) {
            return;
        }
        this.callback = callback;
        if (helperInitialized) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs(LOG_TAG + " authUrlForAlipay login.").build());
            authV2();
        } else {
            callback.onError(CGError.CGModuleNotInstall);
        }
    }

    @Override
    public void logout() {
    }

    @Override
    public void onPause() {
        pauseTimeoutCountdown();
    }

    @Override
    public void onResume() {

        startTimeoutCountdown();
    }

    private void startTimeoutCountdown() {
        // A no-op outside an auth, so ordinary resumes arm nothing.
        if (!isAuthing.get()) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs(LOG_TAG + " authUrlForAlipay startTimeoutCountdown:" + remainingTime).build());
        if (timeoutRunnable != null) {
            lastStartTime = System.currentTimeMillis();
            // doAuth never posts the timeout itself; the countdown starts only here.
            mHandler.postDelayed(timeoutRunnable, remainingTime);
        }
    }

    private void pauseTimeoutCountdown() {
        if (!isAuthing.get()) {
            return;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs(LOG_TAG + " authUrlForAlipay pauseTimeoutCountdown:" + remainingTime).build());
        if (timeoutRunnable != null && lastStartTime > 0) {
            mHandler.removeCallbacks(timeoutRunnable);
            long elapsed = System.currentTimeMillis() - lastStartTime;
            // Example: budget 4000, paused 1500 ms after starting, leaves 2500, which the next
            // resume posts. A later 3000 ms run gives -500, clamped to 0.
            remainingTime -= elapsed;

            if (remainingTime < 0) remainingTime = 0;
        }
    }

    private void cancelAuth() {
        // cancel(true) interrupts the AuthTask thread and makes future.get throw
        // CancellationException in the waiting task.
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    private void doAuth(Activity activity, String authInfo) {
        isAuthing.set(true);

        if (mHandler != null) {
            // Removal needs the old runnable's identity, so it must happen before timeoutRunnable
            // is replaced below.
            mHandler.removeCallbacks(timeoutRunnable);
        }
        remainingTime = 4000;
        lastStartTime = 0;

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelAuth();
            }
        };
        // AuthTask.authV2 blocks, so it runs off the main thread with the current activity
        // captured at request time.
        future = executor.submit(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                AuthTask authTask = new AuthTask(activity);
                return authTask.authV2(authInfo, false);
            }
        });

        // Waits on the future and always posts exactly one result message: real, cancelled
        // ("6001") or failed ("0").
        executor.execute(() -> {
            try {
                Map<String, String> result = future.get(); // 这行会阻塞执行线程
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            } catch (CancellationException e) {
                Map<String, String> result = new HashMap<>();
                result.put("resultStatus", "6001");
                result.put("memo", "authV2 执行超时，任务已取消");

                Message msg = Message.obtain();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                Map<String, String> result = new HashMap<>();
                // Status "0" parses to error code 0 for logging and falls to the generic auth
                // error branch.
                result.put("resultStatus", "0");
                result.put("memo", "authV2 执行异常: " + e.getMessage());

                Message msg = Message.obtain();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    public void authV2() {
        String url = RuntimeConstantsUtils.getChinaPassportClientEndpoint();

        HashMap<String, String> params = new HashMap<>();
        // The request names the method and sends the game id; the server's "url" field becomes the
        // auth string.
        params.put("method", "authUrlForAlipay");
        params.put("game_id", ContextConstantUtils.getGameId());

        CGURLRequestUtils.CGJsonRequest(url, params, new URLRequestCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs(LOG_TAG + " authUrlForAlipay login:" + result).build());

                Activity activity = ContextConstantUtils.getCurrentActivity();
                // optString yields an empty string when "url" is missing, and that string is still
                // passed to AuthTask.
                String authInfo = result.optString("url");

                doAuth(activity, authInfo);
            }

            @Override
            public void onFail(CGError error) {
                // Clears the in-progress flag and any posted timeout, so a later onResume arms no
                // countdown.
                isAuthing.set(false);
                mHandler.removeCallbacks(timeoutRunnable);

                // Attaches a fixed user-facing extra text to the error before it is logged and
                // reported.
                error.setExtra("网络异常请重试");
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs(LOG_TAG + " authUrlForAlipay CGError:" + error).build());
                if(callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs; the auth result arrives through the handler, not through activity results.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "alipay_social").logLevel(CGLog.LogLevel.d).logs("CGAlipayHelper onActivityResult = " + requestCode + " " + resultCode).build());

    }

    @Override
    public String getPlatformName() {
        // Matches the lowercase type CGSocial used to resolve this class.
        return "alipay";
    }
}
