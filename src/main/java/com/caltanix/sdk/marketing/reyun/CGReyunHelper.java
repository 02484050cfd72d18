/*
 * Sets up the Reyun Tracking SDK from a config JSON and forwards logins, registrations, custom
 * events, orders and payments to it. initialize reads the app key, registers an attribution
 * listener, picks a channel id and an OAID source, and starts Tracking with the current activity's
 * Application. A successful attribution result is saved to local storage, and getAttribution reads
 * it back from there. The login report, the registration report and a device-id push are each
 * delayed by 5 seconds through one main-looper handler, and onDestroy drops whatever is still
 * pending. setOrder and setPayment do nothing until helperInitialized is set, but traceData and
 * traceDataWithParam send events without checking it.
 */
package com.caltanix.sdk.marketing.reyun;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.utils.ChannelUtil;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.reyun.tracking.sdk.InitParameters;
import com.reyun.tracking.sdk.Tracking;
import com.reyun.tracking.utils.IAttributionQueryListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CGReyunHelper extends BaseMarketingHelper {
    /**
     * Storage key that the attribution listener writes after a successful query and that
     * getAttribution reads.
     */
    public static final String KEY_ATTRIBUTION_QUERY_KEY = "KEY_ATTRIBUTION_QUERY_KEY";
    private static final String LOG_TAG = CGReyunHelper.class.getSimpleName();
    private static final String KEY_APP_KEY = "app_key";
    /**
     * Static, so a config without app_key reuses the key kept from an earlier initialize call.
     */
    private static String appKey = "";
    /**
     * Used as the channel when neither the manifest meta-data nor ChannelUtil supplies one.
     */
    private static String channelId = "_default_";
    private static final CGReyunHelper instance = new CGReyunHelper();

    public static CGReyunHelper getInstance() {
        return instance;
    }

    private String mUid = null;
    /**
     * Bound to the main looper, so every delayed report runs on the main thread. The handler is
     * shared by initialize, onUserLogin and onNewUser, and onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        // The log is written before the guard, so repeated calls are still logged even when they
        // do nothing else.
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("reyun helper init with config data").build());
        // The flag is set only at the end of a full setup. An early return for a missing key
        // leaves it false, so a later initialize call can try again.
        if (helperInitialized) return;

        // The has check avoids the JSONException that getString throws for a missing key.
        if (config.has(KEY_APP_KEY)) {
            appKey = config.getString(KEY_APP_KEY);
        }

        // With no key, no listener is registered and Tracking is never started, so setOrder and
        // setPayment stay no-ops.
        if (TextUtils.isEmpty(appKey)){
            return;
        }

        // The listener is registered before initWithKeyAndChannelId. Only a 200 code stores the
        // result string; any other code is only logged.
        Tracking.setAttributionQueryListener(new IAttributionQueryListener() {
            @Override
            public void onComplete(int code, String result) {
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("Complete code:" + code + " result:" + result).build());
                if (code == 200) {
                    //归因查询第三方人员自己的逻辑
                    LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), KEY_ATTRIBUTION_QUERY_KEY, result);
                }
            }
        });

        // If the meta-data lookup below fails, this stays empty and the asset name becomes just
        // ".cert.pem".
        String packageName = "";
        try {
            // A null current activity, or a manifest with no meta-data bundle, throws a
            // NullPointerException here, and the catch below handles it.
            ApplicationInfo applicationInfo = ContextConstantUtils.getCurrentActivity().getPackageManager().getApplicationInfo(ContextConstantUtils.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
            // The manifest meta-data gives the first channel id, and a non-empty channel from
            // ChannelUtil overrides it below. If the lookup throws, channelId keeps its earlier
            // value and packageName stays empty.
            channelId = applicationInfo.metaData.getString("dd_sdk_reyun_channel_id", channelId);
            packageName = applicationInfo.packageName;
        } catch (Exception e) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("get dd_sdk_reyun_channel_id fail").build());
        }

        InitParameters initParameters = new InitParameters();
        initParameters.appKey = appKey;
        String localChannel = ChannelUtil.getChannel(ContextConstantUtils.getCurrentActivity(), "");
        if(!TextUtils.isEmpty(localChannel)){
            channelId = localChannel;
        }
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("localChannel:" + localChannel).build());
        initParameters.channelId = channelId;

        // When no OAID is stored, the SDK gets a null oaid plus a certificate asset named after
        // the package, for example package com.example.game gives "com.example.game.cert.pem", and
        // the library name "msaoaidsec".
        String storedOaid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "dd_oaid_tag", null);
        if (TextUtils.isEmpty(storedOaid)) {
            initParameters.oaid = null;
            initParameters.assetFileName = packageName + ".cert.pem";
            initParameters.oaidLibraryString = "msaoaidsec";
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "dd_oaid_tag:" + storedOaid);
            initParameters.oaid = storedOaid;
        }

        // Debug mode is turned on for every non-production runtime.
        if (!RuntimeConstantsUtils.isProduction()) {
            Tracking.setDebugMode(true);
        }

        Tracking.initWithKeyAndChannelId(ContextConstantUtils.getCurrentActivity().getApplication(), initParameters);
        // After 5000 ms, the device id is wrapped as {"cg_reyun_device_id": id} and passed with
        // "0" to a method looked up by name through reflection. Any exception from that step is
        // logged and dropped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceId = Tracking.getDeviceId();

                    JSONObject deviceIdProperties = new JSONObject();
                    deviceIdProperties.put("cg_reyun_device_id", deviceId);
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("DDTGATraceManager deviceId:"+deviceId).build());
                    ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.thinkinggame.CGThinkinggameHelper",
                            "TGUserSetFromInt",
                            new Class<?>[]{JSONObject.class, String.class},
                            new Object[]{deviceIdProperties, "0"});

                } catch (Exception e) {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("DDTGATraceManager:" + e.getMessage()).build());
                }
            }
        },5000);

        // The flag is set before the delayed device-id step runs, so orders and payments are
        // accepted right away.
        helperInitialized = true;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("reyun init status:" + helperInitialized).build());

    }

    /**
     * Reads straight from Tracking, with no check that initialize has run.
     */
    public static String getDeviceId() {
        return Tracking.getDeviceId();
    }

    @Override
    public void traceRum(CGNormalReportLog log) {
        if (log != null) {
            LogUtil.terminal(log);
        }
    }

    @Override
    public void onUserLogin(final String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("Reyun helper onUserLogin." + uid).build());
        // Stored even when uid is empty.
        mUid = uid;
        // An empty uid is not reported. Each non-empty call posts its own report, so two logins
        // within 5 seconds both reach Tracking, each with the uid it captured.
        if(!TextUtils.isEmpty(uid)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Reyun helper onUserLogin report.uid：" + uid).build());
                    Tracking.setLoginSuccessBusiness(uid);
                }
            }, 5000);
        }
    }

    @Override
    public void onNewUser(final String uid) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("Reyun helper onNewUser.").build());
        // Follows the same rule as onUserLogin: an empty uid is skipped, and a non-empty one is
        // registered 5 seconds later unless onDestroy clears the handler first.
        if(!TextUtils.isEmpty(uid)){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.d)
                            .logs("Reyun helper onNewUser report.uid：" + uid).build());
                    Tracking.setRegisterWithAccountID(uid);
                }
            }, 5000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable, so any login report, registration report or
        // device-id push not yet run is dropped.
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void traceData(String eventName) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("Reyun helper TraceData." + helperInitialized).build());

        // Sent even before initialize succeeds; helperInitialized is only written to the log here.
        Tracking.setEvent(eventName);
    }

    public void traceDataWithParam(String eventName, String paramsJson) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("Reyun helper TraceDataWithParam." + helperInitialized).build());
        // On malformed JSON the exception is printed, and the event is still sent with whatever
        // entries were collected before the failure, possibly none.
        Map<String, String> mapParamsDict = new HashMap<String, String>();

        try {
            JSONObject jsonObject = new JSONObject(paramsJson);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String key= it.next();
                // getString turns non-string values into text, for example 3 becomes "3". Entries
                // whose text is "" are left out, so {"a":"1","b":""} sends {a=1}.
                String value = jsonObject.getString(key);
                if(!"".equals(value)){
                    mapParamsDict.put(key, value);
                }
            }
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Reyun helper TraceDataWithParam map." + mapParamsDict).build());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        Tracking.setEvent(eventName, mapParamsDict);
    }

    public String getAttribution() {
        // Returns "" when no successful attribution result has been saved.
        return LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), KEY_ATTRIBUTION_QUERY_KEY, "");
    }

    public void setOrder(String transactionId, String orderName, Float amount) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("Reyun helper setOrder." + helperInitialized).build());
        // Calls made before initialize succeeds are logged and then dropped.
        if (!helperInitialized) return;
        Tracking.setOrder(transactionId, orderName, amount);
    }

    public void setPayment(String transactionId, String payType, String currencyType, Float amount) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE).logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("Reyun helper setPayment." + helperInitialized).build());
        if (!helperInitialized) return;
        Tracking.setPayment(transactionId, payType, currencyType, amount);
    }

}
