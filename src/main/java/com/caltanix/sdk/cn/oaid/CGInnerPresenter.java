/*
 * Gets the device's OAID through the MdidSdkHelper library and keeps it in local storage so later
 * reads can skip the library. loadOsLibrary is the entry point: it loads the native library on a
 * helper thread and waits for it, marks the load as done, then runs initOaid. initOaid sets up the
 * certificate and the SDK and registers this object as the listener. onSupport receives the
 * supplier, keeps it, and saves a non-empty OAID. getOaid reads storage first and the kept
 * supplier second. All state lives on one lazily created singleton, so mContext stays null until
 * loadOsLibrary has run.
 */
package com.caltanix.sdk.cn.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CGInnerPresenter implements IIdentifierListener {
    private static final String LOG_TAG = "CGOaidMge";

    // 匹配相应的动态链接库
    private static final String SYSTEM_LIBRARY_NAME = "msaoaidsec";
    /**
     * Key under which the OAID is saved; getOaid and onSupport both read and write this same key.
     */
    private static final String SAVE_OAID_TAG = "dd_oaid_tag";

    /**
     * Set only by onSupport with a non-null supplier, so it stays null until the listener gets a
     * real result.
     */
    private IdSupplier mIdSupplier;
    private boolean isOSLoadSuccess = false;
    private Context mContext;
    /**
     * Becomes true only when InitCert returns true, and then later initOaid calls skip both the
     * certificate step and the SDK step.
     */
    private boolean isCertInit = false;

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialisation makes that creation happen once across threads.
     */
    private static class SingletonClass{
        private static final CGInnerPresenter INSTANCE = new CGInnerPresenter();
    }

    public static CGInnerPresenter getInstance() {
        return CGInnerPresenter.SingletonClass.INSTANCE;
    }

    private CGInnerPresenter() {
    }


    /**
     * Context is kept in mContext because onSupport and getOaid later save through it, not through
     * the context they receive.
     */
    public void loadOsLibrary(Context context) {
        mContext = context;
        try {
            Callable<Integer> callable = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    System.loadLibrary(SYSTEM_LIBRARY_NAME);
                    return 1;
                }
            };
            // The load runs on its own thread, but task.get() below blocks the caller until it
            // finishes, so this method is still synchronous.
            FutureTask<Integer> task = new FutureTask<>(callable);
            Thread thread = new Thread(task);
            thread.start();
            // An Error from loadLibrary, such as UnsatisfiedLinkError, is caught by FutureTask and
            // rethrown here as ExecutionException, which lands in the catch below.
            Integer result = task.get();
            if (1 != result) {
                isOSLoadSuccess = false;
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs(String.format("loadOsLibrary CGInnerPresenter %b", isOSLoadSuccess))
                                .build());
                return;
            }
        } catch (Exception e) {
            // After this catch, execution falls through to the lines below, just as in the normal
            // path.
            e.printStackTrace();
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .currentState("fail")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("loadOsLibrary CGInnerPresenter Exception:" + e.getMessage())
                            .build());
        }

        // Reached on every path except the early return above, and initOaid checks this flag
        // before doing anything.
        isOSLoadSuccess = true;
        initOaid(mContext);
    }

    private void initOaid(Context context) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loadOsLibrary initOaid start");

        // Asset name comes from the package name; a package com.example.app looks for
        // com.example.app.cert.pem.
        String certFileName = String.format("%s.cert.pem", context.getPackageName());
        int initCode;
        if (!isOSLoadSuccess) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .currentState("fail")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("loadOsLibrary initOaid isOSLoadSuccess false")
                            .build());
            return;
        }

        // init cert
        if (!isCertInit) {
            // InitCert is called with the PEM text; if the asset can't be read,
            // loadPemFromAssetFile passes "" instead.
            try {
                isCertInit = MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, certFileName));
                // set initCert waiting time
                MdidSdkHelper.setGlobalTimeout(5000L);
            } catch (Error e) {
                // Only Error is caught here, so an Exception thrown by the library would leave
                // initOaid.
                e.printStackTrace();
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid:" + e.getMessage())
                                .build());
            }
            // A failed certificate is only logged; InitSdk is still tried below.
            if (!isCertInit) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid: InitCert failed")
                                .build());
            }
            // Preset to 0 so that, if InitSdk throws an Error, the code is 0 and goes to the
            // unknown-code branch at the end.
            initCode = 0;
            try {
                // The second argument is true when the verification check is on or the runtime
                // environment is "sandbox"; passing this registers onSupport as the result
                // listener.
                initCode = MdidSdkHelper.InitSdk(context,
                        VerificationUtils.isSdkVerifyCheckStart() || "sandbox".equals(RuntimeConstantsUtils.getEnvironment())
                        , true, false, false, this);
            } catch (Error error) {
                error.printStackTrace();
            }


            // Each failure code is logged with its code, then onSupport(null) runs, which only
            // logs that the supplier is null and returns; nothing is stored.
            if (initCode == 1008616) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .errorCode(initCode)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid: cert not init or check not pass")
                                .build());
                onSupport(null);
            } else if (initCode == 1008612) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("fail")
                                .errorCode(initCode)
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid: device not supported")
                                .build());
                onSupport(null);
            } else if (initCode == 1008613) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .errorCode(initCode)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid: failed to load config file")
                                .build());
                onSupport(null);
            } else if (initCode == 1008611) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .errorCode(initCode)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid: manufacturer not supported")
                                .build());
                onSupport(null);
            } else if (initCode == 1008615) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .errorCode(initCode)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs("initOaid: INIT_ERROR_SDK_CALL_ERROR")
                                .build());
                onSupport(null);
            } else if (initCode == 1008614) {
                // Per its log text the result is delayed, so this branch neither calls onSupport
                // nor fails; the value can still arrive through the listener registered above.
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "initOaid: INIT_INFO_RESULT_DELAY");
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("success")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("initOaid: INIT_INFO_RESULT_DELAY")
                                .build());
            } else if (initCode == 1008610) {
                //正常
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "initOaid: INIT_INFO_RESULT_OK");
                // Logged as success only; the OAID itself is saved when onSupport runs.
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .currentState("success")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.d)
                                .logs("initOaid: INIT_INFO_RESULT_OK")
                                .build());
            } else {
                // Any code not matched above, including the preset 0, is reported here without
                // calling onSupport.
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                                .errorCode(initCode)
                                .currentState("fail")
                                .logType(CGLog.LogType.rum)
                                .logLevel(CGLog.LogLevel.e)
                                .logs(String.format("initOaid unknown code: %d", initCode))
                                .build());
            }
        }


    }

    /**
     * Returns "" when nothing is known yet, for example if called before onSupport has delivered a
     * supplier.
     */
    protected String getOaid(Context context) {
        String savedOaid = LocalStorageUtils.retrieve(context, SAVE_OAID_TAG, null);
        // TextUtils.isEmpty treats both null and "" as absent, so a stored empty string falls
        // through to the supplier.
        if (!TextUtils.isEmpty(savedOaid)) {
            return savedOaid;
        }
        // getOAID is called up to three times here, and the value it returns is also copied into
        // storage so the next call returns early above.
        if (mIdSupplier != null && !TextUtils.isEmpty(mIdSupplier.getOAID())) {
            // Saves through mContext from loadOsLibrary, not through the context passed to
            // getOaid.
            LocalStorageUtils.save(mContext, SAVE_OAID_TAG, mIdSupplier.getOAID());
            return mIdSupplier.getOAID();
        } else {
            return "";
        }
    }
    /**
     * 从assets目录中寻找pem证书
     */
    public static String loadPemFromAssetFile(Context context, String certFileName) {
        // try-with-resources closes the reader and the asset stream on both the success and the
        // failure path.
        try (InputStream is = context.getAssets().open(certFileName);
             BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // Each line gets '\n' back, so a three-line file returns three lines that each end
                // in a newline, including the last.
                builder.append(line).append('\n');
            }
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("loadPemFromAssetFile: %s", builder.toString()));
            return builder.toString();
        } catch (IOException e) {
            LogUtil.terminal(
                    new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                            .currentState("fail")
                            .logType(CGLog.LogType.rum)
                            .logLevel(CGLog.LogLevel.e)
                            .logs("loadPemFromAssetFile failed")
                            .build());
        }
        // Reached only after an IOException, such as a missing asset, so callers get "" rather
        // than null.
        return "";
    }

    @Override
    public void onSupport(IdSupplier idSupplier) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "loadOsLibrary onSupport start");
        // initOaid calls this with null on each failure code, and only this log and return happen
        // then.
        if (idSupplier == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "onSupport: supplier is null");
            return;
        }

        // The supplier is kept even if its OAID is empty, so getOaid can ask it again later.
        this.mIdSupplier = idSupplier;
        boolean isSupport = idSupplier.isSupported();
        boolean isLimit = idSupplier.isLimited();
        String oaid = idSupplier.getOAID();

        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                        .currentState("success")
                        .eventParams(oaid)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .logs(String.format("initOaid onSupport isSupported:%b,isLimited:%b,oaid:%s", isSupport, isLimit, oaid))
                        .build());

        // Only a non-empty OAID is saved, so an empty value never replaces an earlier stored one.
        if (!TextUtils.isEmpty(oaid)) {
            LocalStorageUtils.save(mContext, SAVE_OAID_TAG, oaid);
        }
    }
}
