/*
 * Singleton module that reads the caffeine section of the SDK config, picks the URL that push
 * tokens are registered at, and starts one helper for each entry in the adapters array. initialize
 * sets registerUrl from caffeine_server_url, or else from the first mobile domain, and registers
 * the domain list with the connectivity checker, whose callback may later replace that URL. Each
 * adapter name is lowercased, mapped by reflection to a helper singleton, initialized with its own
 * config section and kept in caffeineHelpers, which onStart and onUserLogin then walk. A static
 * listener is set by registerPushNotificationListener and cleared in onDestroy, and helpers reach
 * it through getNotificationListener.
 */
package com.caltanix.sdk.caffeine;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.domain.CGDomainConnectivityCheckCallback;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.domain.CGDomainConnectivityInfo;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caffeine modules, used to initialize which components of caffeine.
 */
public class CGCaffeine extends BaseModule {

    private static final String LOG_TAG = CGCaffeine.class.getSimpleName();
    /**
     * Evaluates to "7.1.0.0.0" and is only written to the debug log in initialize.
     */
    private static final String SUB_MODULE_VERSION
            = String.format(Locale.getDefault(), "%s.%s", "7.1.0.0", 0);
    private static final String URL_PATH = "register";
    /**
     * Read by helpers through getRegisterUrl. It stays null until initialize finds a server URL or
     * a domain, and it can change after initialize returns when a domain check succeeds.
     */
    private String registerUrl;
    /**
     * Static so helpers can reach it without an instance. It is null until
     * registerPushNotificationListener runs and again after onDestroy, so the shown callers check
     * for null.
     */
    private static OnReceivePushNotificationListener notificationListener = null;
    public interface OnReceivePushNotificationListener extends Proguard {
        void onNotificationAuthorizationStatus(boolean isEnabled);//Whether to open the notification function
        void onPushNotificationClickBack(String msg);//When the user clicks the notification bar
        void onReceivePushNotification(String msg,boolean isBackground,String msgId);//No notification when the user receives a push from the server
        void onPushRegisterReady(boolean success,String pushToken);      //Notify the developer callback token
    }

    public static OnReceivePushNotificationListener getNotificationListener() {
        return notificationListener;
    }

    /**
     * Keyed by lowercased adapter name, and isHelperEnabled looks up this exact key. A duplicate
     * adapter name re-initializes the same singleton helper and replaces the entry.
     */
    private Map<String, BaseCaffeineHelper> caffeineHelpers = new HashMap<>();

    /**
     * Created eagerly at class load, and the constructor is private, so this is the only instance.
     */
    private static final CGCaffeine instance = new CGCaffeine();
    private static CGLogUtil mLogUtil =new CGLogUtil("caffeine", LOG_TAG);

    public static CGCaffeine getInstance() {
        return instance;
    }

    private CGCaffeine() {
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(), "Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        try {
            // An explicit caffeine_server_url wins: it is set first, and both the domain fallback
            // below and the connectivity callback leave it alone.
            if (config.has("caffeine_server_url")) {
                this.registerUrl = config.getString("caffeine_server_url");
            }

            if(config.has("mobile_domain_list")) {
                JSONArray domainList = config.getJSONArray("mobile_domain_list");
                List<String> mobileDomainList = new ArrayList();
                for(int i = 0; i < domainList.length(); ++i) {
                    mobileDomainList.add(domainList.getString(i));
                }

                // An empty array skips both the fallback URL and the connectivity registration,
                // which leaves registerUrl null when no server URL was given. Otherwise the
                // fallback is the first domain, passed through supplementingSlash, followed by
                // "register".
                if (mobileDomainList.size() > 0) {
                    if(TextUtils.isEmpty(registerUrl)){
                        registerUrl = StringUtils.supplementingSlash(mobileDomainList.get(0)) + URL_PATH;
                    }

                    CGDomainConnectivityInfo info = new CGDomainConnectivityInfo(mobileDomainList, CGNormalReportLog.CAFFEINE_MODULE, new CGDomainConnectivityCheckCallback() {
                        @Override
                        public void domainConnectivityCheckCallback(CGError error, String successDomain, String module) {
                            // Errors are only logged, and registerUrl keeps its current value.
                            if (error != null) {
                                String errorInfo = error.toJsonString();
                                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "Caffeine DomainConnectivityCheck error:" + errorInfo);
                            } else if (!TextUtils.isEmpty(successDomain) && !config.has("caffeine_server_url")) {
                                // Runs asynchronously and replaces registerUrl, unless it came from
                                // caffeine_server_url.
                                registerUrl = StringUtils.supplementingSlash(successDomain) + URL_PATH;
                            }
                        }
                    });
                    CGDomainConnectivityChecker.getInstance().registerDomainConnectivityInfo(info);
                }
            }

            // getJSONArray throws when adapters is missing. That lands in the catch below with
            // moduleInitialized still false, so isHelperEnabled returns false for every name.
            JSONArray adapterArray = config.getJSONArray("adapters");
            for (int i = 0; i < adapterArray.length(); i++) {
                String helperName = adapterArray.getString(i).toLowerCase(Locale.getDefault());
                JSONObject helperConfig = new JSONObject();
                if (config.has(helperName)) {
                    helperConfig = config.getJSONObject(helperName);
                }

                // A reflection failure, such as a missing class or getInstance, throws out of the
                // loop. Helpers already put in the map stay there, but the module is not marked
                // initialized.
                BaseCaffeineHelper helper = getHelper(helperName);
                helper.initialize(helperConfig);
                this.caffeineHelpers.put(helperName, helper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + this.caffeineHelpers.keySet()).build());

            // Reached only after every adapter initialized without throwing, and isHelperEnabled
            // depends on this flag.
            this.moduleInitialized = true;
        } catch (Exception e) {
            // Exceptions from the body are swallowed here, so a failed setup reaches callers only
            // as moduleInitialized staying false.
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Caffeine module initialize failed").build());
        }
    }

    /**
     * Replays a push that was saved under "<package>_push" before any listener existed, then wipes
     * it so it is delivered once. The stored value is passed as msgId, with msg "google" and
     * isBackground false. A current activity is required, since its package name and storage are
     * used.
     */
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener){
        Activity activity = ContextConstantUtils.getCurrentActivity();
        String savedPushKey = new StringBuilder().append(activity.getPackageName()).append("_push").toString();
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("read notification: " + savedPushKey).build());
        String savedPush = LocalStorageUtils.retrieve(activity, savedPushKey, null);
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("read saved_push: " + savedPush).build());
        if (null != savedPush) {
            listener.onReceivePushNotification("google",false,savedPush);
            LocalStorageUtils.wipe(activity,savedPushKey);
        }
        // Set after the replay, so the saved push goes only to the listener passed in here, even
        // if another listener was registered before.
        notificationListener = listener;
    }

    /**
     * Check whether Helper are already enabled.
     *
     * @param helperName the name of the helper, it should be in lowercase.
     * @return enabled or not
     */
    @Override
    public boolean isHelperEnabled(String helperName) {
        // Returns false before initialize completes, even for helpers left in the map after a
        // partial failure.
        return this.isModuleInitialized() && this.caffeineHelpers.containsKey(helperName);
    }

    /**
     * Get the instance of given helper through reflection.
     *
     * @param helperName the name of the helper, it should be in lowercase.
     * @return the instance of given helper
     */
    private BaseCaffeineHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Builds e.g. "tpush" into com.caltanix.sdk.caffeine.tpush.CGTpushHelper; an empty name
        // throws at charAt(0).
        helperName = helperName.toLowerCase(Locale.getDefault());
        String helperClassName = String.format(Locale.getDefault(),
                "com.caltanix.sdk.caffeine.%s.CG%c%sHelper",
                helperName, Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
        // Calls the helper's static no-argument getInstance, so each helper class must expose one
        // that returns a BaseCaffeineHelper. Otherwise a reflection exception or a
        // ClassCastException is thrown.
        return (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(helperClassName, "getInstance", null);
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    @Override
    public void onStart() {
        // Runs in HashMap order, so helpers get no guaranteed start order.
        for (String helperName : this.caffeineHelpers.keySet()) {
            this.caffeineHelpers.get(helperName).onStart();
        }
    }

    @Override
    public void onUserLogin(String funplusId) {
        // Each helper decides what an empty id means; the tpush helper returns early.
        for (String helperName : this.caffeineHelpers.keySet()) {
            this.caffeineHelpers.get(helperName).onUserLogin(funplusId);
        }
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11334 triggers the check. The status is read from the current activity
        // rather than from resultCode or data.
        if(requestCode == 11334 && notificationListener != null){
            boolean isNotificationEnabled = DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity());
            notificationListener.onNotificationAuthorizationStatus(isNotificationEnabled);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears only the listener. Helpers and registerUrl stay, because the singleton outlives
        // this call.
        notificationListener = null;
    }
}
