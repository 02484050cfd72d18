/*
 * Runs the anti-addiction timers for the signed-in account on a Handler bound to the main looper.
 * antiAddictionVerification first clears any running cycle. It then does one of three things:
 * reports an adult or unknown age at once; starts a repeating minor cycle that posts an
 * "onlineTime" request every minorIntervalTime minutes; or starts a one-shot guest cycle that
 * reports a need-bind-ID-card error. The stop flags, first-send flags and last-send times are
 * shared by the Handler, the request callbacks and saveGameData/sendGameData. saveGameData stores
 * the unelapsed part of the minor interval in local storage, and sendGameData later posts the next
 * check after that stored delay.
 */
package com.caltanix.sdk.account.cn.AntiAddiction;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.cn.Utils.CGAccountCNError;
import com.caltanix.sdk.account.cn.bean.AntiAddictionVerificationBean;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 防沉迷流程
 */
public class AntiAddictionVerification {
    /**
     * Receives every anti-addiction outcome; callback only forwards when a delegate is set and the
     * bean is non-null.
     */
    public interface Delegate {
        void onAntiAddictioncCallable(boolean isSuccess, AntiAddictionVerificationBean object);
    }

    private Delegate delegate;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private static final String LOG_TAG                               = AntiAddictionVerification.class.getSimpleName();
    /**
     * 未成年人间隔时间
     */
    private static       int    minorIntervalTime   =  5;
    /**
     * 未成年人测试
     */
    private static       boolean    minorRestrictionTest =  false;
    /**
     * 游客间隔时间
     */
    private        int    guestIntervalTime = 5;
    /**
     * 游客测试
     */
    private        boolean    guestRestrictionTest = false;
    /**
     * 判断游客是否显示受限信息
     */
    private static boolean enableShowGuestLimit = false;

    /**
     * 成人年龄
     */
    private static final int legalAge                                = 18;
    /*
    是否被要求绑定社交账号
     */
    private static boolean mRequiredBindSocial = false;
    /**
     * 是否是首次发送消息
     */
    private boolean isMinorFirstSend = false;
    private boolean isGuestFirstSend = false;
    /**
     * 是否停止防沉迷定时检测
     */
    private boolean isStopCheckMinorGame = true;
    private boolean isStopCheckGuestGame = true;
    /**
     * 上一次发送消息时间
     */
    private long minorLastSend  = 0;
    private long guestLastSend  = 0;
    /**
     * 离开剩余间隔时间
     */
    private long surplusIntervalTime    = 0;


    private String       idCard           = null;
    private String       isIdCardVerify   = null;

    private static final int    CHECK_MINOR_GAME_DURATION_MESSAGE   = 101;
    private static final int    CHECK_GUEST_GAME_DURATION_MESSAGE   = 102;

    /**
     * One minute in milliseconds (60000), so the default interval of 5 becomes a 300000 ms delay.
     */
    private static final long   MINUTE                           = 1 * 60 * 1000;

    /**
     * Message 101 drives the minor cycle and 102 the guest cycle. Each delivery records the uptime
     * clock, which is the same clock Handler delays are measured on, so saveMinorGameData can
     * subtract it to find how much of the interval has passed.
     */
    private Handler             handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECK_MINOR_GAME_DURATION_MESSAGE: {
                    minorLastSend = SystemClock.uptimeMillis();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                            logLevel(CGLog.LogLevel.d).
                            logs("MINOR_GAME_DURATION_MESSAGE minorLastSend:" + minorLastSend).build());
                    checkMinorsGameDuration();
                    break;
                }
                case CHECK_GUEST_GAME_DURATION_MESSAGE:
                    guestLastSend = SystemClock.uptimeMillis();
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                            logLevel(CGLog.LogLevel.d).
                            logs("CHECK_GUEST_GAME_DURATION_MESSAGE guestLastSend:" + guestLastSend).build());
                    checkGuestGameDuration();
                    break;
            }
        }
    };

    private AntiAddictionVerification() {

    }

    /**
     * Eager singleton, so the main-looper Handler exists as soon as the class loads and all
     * callers share the same timers and flags.
     */
    private static AntiAddictionVerification instance = new AntiAddictionVerification();

    public static AntiAddictionVerification getInstance() {
        return instance;
    }

    /**
     * Only keys present in the object overwrite the current values. The minor interval is clamped
     * to 1..5 minutes, so 0 becomes 1 and 10 becomes 5. If a key holds the wrong type,
     * getInt/getBoolean throw, and any keys read before it stay applied.
     */
    public void setConfig(JSONObject object) throws JSONException {
        if (object.has("enable_show_guest_limit")) {
            enableShowGuestLimit = object.getBoolean("enable_show_guest_limit");
        }
        if (object.has("minor_online_interval_time")) {
            minorIntervalTime = object.getInt("minor_online_interval_time");
            if(minorIntervalTime <1){
                minorIntervalTime = 1;
            }else if(minorIntervalTime > 5){
                minorIntervalTime = 5;
            }
        }
        if (object.has("minor_online_restrictions_test")) {
            minorRestrictionTest =  object.getBoolean("minor_online_restrictions_test");
        }
        if (object.has("guest_online_interval_time")) {
            guestIntervalTime = object.getInt("guest_online_interval_time");
        }
        if (object.has("guest_online_restrictions_test")) {
            guestRestrictionTest =  object.getBoolean("guest_online_restrictions_test");
        }

        if (object.has("required_bind_social")) {
            mRequiredBindSocial = object.getBoolean("required_bind_social");
        }
    }

    private String getFpid() {
        return CGSessionCN.getInstance().getFpid();
    }

    private String getIdCard() {
        return CGSessionCN.getInstance().getIdCard();
    }

    private CGAccountType getCGAccountType() {
        return CGSessionCN.getInstance().getAccountType();
    }

    /**
     * Results with a null bean or no delegate are silently dropped.
     */
    public  void callback(boolean isSuccess, AntiAddictionVerificationBean object){
        if (this.delegate != null  && object!= null) {
            this.delegate.onAntiAddictioncCallable(isSuccess, object);
        }
    }

    /**
     * With a verified ID card, ages 0..17 start the minor cycle, while age 18 or more, or a
     * negative age, gets an immediate success bean carrying only fpid and account type. For
     * example, 17 starts timing and -1 reports success. Without verification, the guest path is
     * taken.
     */
    public void antiAddictionVerification(int current_age, boolean isIdCardVerify) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                logLevel(CGLog.LogLevel.d).
                logs("antiAddictionVerification:" + "current_age " + current_age + " isIdCardVerify " + isIdCardVerify).build());

        // Stopping both cycles first keeps a repeated call from leaving two timers running.
        clearGameMessage();

        if (isIdCardVerify) {
            if (current_age >= 0 && current_age < AntiAddictionVerification.legalAge) {
                certified();
            } else {
                AntiAddictionVerificationBean object = new AntiAddictionVerificationBean();
                object.setFpid(getFpid());
                object.setCGAccountType(getCGAccountType());
                callback(true, object);
            }
        } else {
            notCertified();
        }
    }

    /**
     * Removes any queued minor message, then posts one immediately. With isMinorFirstSend set,
     * that first request sends only the stored offline time as interval_time, and its response is
     * reported whatever the remaining time.
     */
    private void certified() {
        if (handler != null) {
            removeMinorGameDurationMessage();
            isStopCheckMinorGame = false;
            isMinorFirstSend = true;
            handler.sendEmptyMessage(CHECK_MINOR_GAME_DURATION_MESSAGE);

            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("send anti-addiction msg").build());

        }
    }

    /**
     * An Express account with no social binding, email or mobile gets no timer unless
     * enable_show_guest_limit was configured true. Every other unverified account starts the guest
     * message.
     */
    private void  notCertified() {
        if ( isGuest()){
            if (!enableShowGuestLimit) {
                return;
            }
        }

        if (handler != null) {
            removeGuestGameDurationMessage();
            isStopCheckGuestGame = false;
            isGuestFirstSend = true;
            handler.sendEmptyMessage(CHECK_GUEST_GAME_DURATION_MESSAGE);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("send anti-addiction msg").build());
        }
    }

    /**
     * Does not reschedule, so the guest check fires once per notCertified call and always reports
     * failure with a need-bind-ID-card error.
     */
    private void checkGuestGameDuration() {
        AntiAddictionVerificationBean object = new AntiAddictionVerificationBean();
        object.setFpid(getFpid());
        object.setCGAccountType(getCGAccountType());
        object.setCGError(CGAccountCNError.NeedBindIdCard());
        callback(false, object);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("guest send anti-addiction msg").build());
    }


    /**
     * 判断是不是游客
     */
    private boolean    isGuest() {
        // All four conditions must hold: having any social binding, an email or a mobile makes the
        // account a non-guest.
        if (CGSessionCN.getInstance().getAccountType().getGroup().equals(CGAccountType.Group.Express) &&
                (CGDataControl.getSocialBindList() == null || CGDataControl.getSocialBindList().size() == 0 ) &&
                TextUtils.isEmpty(CGSessionCN.getInstance().getEmail()) &&
                TextUtils.isEmpty(CGSessionCN.getInstance().getMobile() )) {
            return true;
        }
        return false;
    }

    private void removeGuestGameDurationMessage() {
        if (handler != null) {
            handler.removeMessages(CHECK_GUEST_GAME_DURATION_MESSAGE);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                    logLevel(CGLog.LogLevel.d).
                    logs("removeMessages CHECK_GUEST_GAME_DURATION_MESSAGE!").build());
        }
    }

    /**
     * Builds and sends one online-time heartbeat for the minor cycle. The response decides whether
     * the delegate is told and whether the next heartbeat is scheduled.
     */
    private void checkMinorsGameDuration(){
        HashMap<String, String> verify_params = new HashMap<>();

        verify_params.put("method", "onlineTime");
        verify_params.put("game_id", ContextConstantUtils.getGameId());
        verify_params.put("fpid", getFpid());
        verify_params.put("id_card", getIdCard());
        // In restriction-test mode, the client clock in whole seconds is sent alongside the
        // request.
        if (minorRestrictionTest){
            try {
                verify_params.put("current_time", String.valueOf(System.currentTimeMillis() / 1000));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        verify_params.put("session_key", ContextConstantUtils.getSessionKey());


        // Offline time is the interval stored after an earlier failed request. Worked cases: first
        // send with 0 offline sends "0"; a later send with a 5-minute interval sends "5"; after a
        // failure that stored 5, the next later send sends "10".
        final int offline_time = CGSessionCN.getInstance().getOfflineTime();
        verify_params.put("interval_time", String.valueOf(isMinorFirstSend ? offline_time : minorIntervalTime + offline_time));
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                logLevel(CGLog.LogLevel.d).
                logs("heartbeat sendRequest parameters = " + verify_params.toString()).build());

        RequestHelper.request(verify_params, false, new RequestHelper.OnRequestListener() {


            @Override
            public void onSuccess(JSONObject response) {
                try {

                    // Once the server has accepted the time, the stored offline interval is
                    // cleared so it is not counted twice.
                    if (offline_time != 0) {
                        CGSessionCN.getInstance().setOfflineTime(0);
                    }

                    int is_holiday = response.getInt("is_holiday");
                    int surplus_time = response.getInt("surplus_time");

                    // The delegate hears the first response and any response whose surplus_time is
                    // 10 or less. Other responses only keep the cycle going.
                    if (isMinorFirstSend || surplus_time <= 10) {
                        isMinorFirstSend = false;
                        AntiAddictionVerificationBean object = new AntiAddictionVerificationBean();
                        object.setFpid(getFpid());
                        object.setCGAccountType(getCGAccountType());
                        object.setDuration(surplus_time + "");
                        object.setIsHoliday(is_holiday + "");
                        callback(true, object);
                    }

                    // Reschedules only while the cycle has not been stopped, for example by
                    // clearGameMessage or by error 2501.
                    sendMinorAntiAddictionMsg();

                    LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, LOG_TAG, "onlinetime return successful:  " + response.toString());
                } catch (JSONException e) {
                    // A malformed response is reported only on the first send. Nothing is
                    // rescheduled here, so the minor cycle halts until it is started again.
                    if (isMinorFirstSend) {
                        isMinorFirstSend = false;
                        AntiAddictionVerificationBean object = new AntiAddictionVerificationBean();
                        object.setCGError(CGError.FailedToParseAccountResponse);
                        object.setFpid(getFpid());
                        object.setCGAccountType(getCGAccountType());
                        callback(false, object);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(CGError error) {
                int errCode = error.getErrCode();
                AntiAddictionVerificationBean object = new AntiAddictionVerificationBean();
                object.setCGError(error);
                object.setFpid(getFpid());
                object.setCGAccountType(getCGAccountType());

                // Code 2501 stops the cycle and is reported with isSuccess true, with the error
                // attached. Codes 2502-2504 are reported as failures but the cycle continues. Any
                // other code is reported, is not rescheduled, and saves this request's
                // interval_time as offline time so a later request adds it.
                switch (errCode) {
                    case 2501:
                        isStopCheckMinorGame = true;
                        callback(true, object);
                        break;
                    //request error
                    case 2502:
                    case 2503:
                    case 2504:
                        callback(false, object);
                        sendMinorAntiAddictionMsg();
                        break;
                    default:
                        callback(false, object);
                        // Reads back the interval_time put into the map above; this local shadows
                        // the captured offline_time.
                        int offline_time = Integer.parseInt(verify_params.get("interval_time"));
                        CGSessionCN.getInstance().setOfflineTime(offline_time);
                        break;
                }

                // The first-send state ends on any error, so later successes are reported only
                // when surplus_time is 10 or less.
                if (isMinorFirstSend) {
                    isMinorFirstSend = false;
                }
                LogUtil.terminal(LogUtil.LogType.e, LogUtil.NetLogType.rum, LOG_TAG, " fpid: "+ getFpid() +" onlinetime return error:  " + error.toJsonString());
            }
        });
    }

    /**
     * Removing before posting keeps at most one minor message queued.
     */
    private void sendMinorAntiAddictionMsg() {
        if (handler != null && !isStopCheckMinorGame) {
            removeMinorGameDurationMessage();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).logs("send anti-addiction msg delay!").build());
            handler.sendEmptyMessageDelayed(CHECK_MINOR_GAME_DURATION_MESSAGE, minorIntervalTime * MINUTE);
        }
    }

    private void removeMinorGameDurationMessage() {
        if (handler != null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                    logLevel(CGLog.LogLevel.d).
                    logs("removeMessages CHECK_MINOR_GAME_DURATION_MESSAGE!").build());
            handler.removeMessages(CHECK_MINOR_GAME_DURATION_MESSAGE);

        }
    }

    /**
     * Example: a 5-minute interval (300000 ms) with 120000 ms elapsed since the last send saves
     * 180000. If more than the interval has elapsed, 0 is saved. This only runs while a started
     * cycle is active; otherwise surplusIntervalTime keeps its old value and is merely logged.
     */
    private void saveMinorGameData() {
        if (minorLastSend != 0 && !isStopCheckMinorGame) {
            removeMinorGameDurationMessage();
            long currentTime = SystemClock.uptimeMillis();
            long gameDuration = currentTime - minorLastSend;
            gameDuration = gameDuration < 0 ? 0 : gameDuration;
            surplusIntervalTime = (minorIntervalTime * MINUTE) - gameDuration;
            surplusIntervalTime = surplusIntervalTime < 0 ? 0 : surplusIntervalTime;
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "surplus_interval_time", surplusIntervalTime);
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                logLevel(CGLog.LogLevel.e).
                logs("Minor Cycle remaining time!--> " + "minorLastSend:" +minorLastSend + " isStopCheckMinorGame:" +isStopCheckMinorGame + " surplusIntervalTime:" +surplusIntervalTime).build());
    }

    /**
     * Requires the same active-cycle state that saveMinorGameData leaves untouched. A missing
     * stored value reads as 0, so the check fires at once.
     */
    private void sendMinorGameData() {
        if (minorLastSend != 0 && handler != null && !isStopCheckMinorGame) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                    logLevel(CGLog.LogLevel.e).
                    logs("Minor send remaining time!--> " + surplusIntervalTime).build());
            removeMinorGameDurationMessage();
            surplusIntervalTime = LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(), "surplus_interval_time", 0L);
            handler.sendEmptyMessageDelayed(CHECK_MINOR_GAME_DURATION_MESSAGE, surplusIntervalTime);
        }
    }


    /**
     * Saving removes the queued minor message, so sendGameData must follow to resume the cycle.
     */
    public void saveGameData() {
        saveMinorGameData();
    }

    public void sendGameData() {
        sendMinorGameData();
    }

    /**
     * 清除所有防沉迷计时器
     */
    public void clearGameMessage(){
        // Setting both stop flags prevents in-flight request callbacks from rescheduling, and
        // zeroing minorLastSend makes save/send game data no-ops until a new cycle fires.
        isStopCheckGuestGame = true;
        isStopCheckMinorGame = true;
        isGuestFirstSend = false;
        isMinorFirstSend = false;
        minorLastSend    = 0;
        guestLastSend    = 0;
        removeGuestGameDurationMessage();
        removeMinorGameDurationMessage();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ACCOUNT_MODULE).logType(CGLog.LogType.rum).
                logLevel(CGLog.LogLevel.d).
                logs("removeGameMessage!").build());
    }
}
