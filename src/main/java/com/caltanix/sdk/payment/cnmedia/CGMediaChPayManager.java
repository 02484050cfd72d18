/*
 * Keeps one runtime-loaded channel payment implementation in a static field and forwards payment
 * calls to it. initialize loads the common jar, reads a package name from the app meta-data key
 * "cg_media_channel_class_path", and loads the class "CGMediaPay" from it. Once the loaded channel
 * reports it is initialized, later initialize calls return early. Every other method first checks
 * that a channel is loaded and otherwise falls back to an error callback, a log line, "", 10000 or
 * null.
 */
package com.caltanix.sdk.payment.cnmedia;

import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.mediachannel.bean.CGMediaChPayOrderParams;
import com.caltanix.sdk.mediachannel.protocal.CGAbstractMediaChPay;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CGMediaChPayManager {
    /**
     * Stays null until initialize loads the class, and stays null if loading fails; all forwarding
     * depends on it.
     */
    private static CGAbstractMediaChPay mediaChPay;
    private static String CLASS_NAME = "CGMediaPay";
    private static String MEDIA_CLASS_PATH_TAG = "cg_media_channel_class_path";
    public static String LOG_TAG = "[FUNC_CN_MEDIA_TAG]-CGMediaChPayManager";


    public static void initialize(CGCallback cbk) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("call initialize!").build());

        // Returns early only when a channel is loaded and also reports itself initialized;
        // otherwise loading is tried again.
        if (hasInitializedMedia()) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "media already initialized!");
            cbk.onSuccess(new JSONObject());
            return;
        }

        //加载jar
        boolean isSuccess = com.caltanix.sdk.utils.ClassLoader.getInstance().loadCommonJar(ContextConstantUtils.getActiveContext());
        String classPath = SystemUtil.getMetaData(MEDIA_CLASS_PATH_TAG);


        if (isSuccess) {
            if (!TextUtils.isEmpty(classPath)) {
                // A meta-data value of "a.b" gives the class name "a.b.CGMediaPay".
                mediaChPay = (CGAbstractMediaChPay) com.caltanix.sdk.utils.ClassLoader.getInstance().loadClass(String.format("%s.%s", classPath, CLASS_NAME), CGAbstractMediaChPay.class);
            }
        }

        if (mediaChPay != null) {
            cbk.onSuccess(new JSONObject());
        } else {
            cbk.onError(CGError.PaymentSdkInitFailed);
        }
    }

    public static void queryProductIdsInfo(List<String> productIds, CGCallback cbk) {
        if (mediaChPay != null) {
            mediaChPay.queryProductIdDetail(productIds, cbk);
        } else {
            CGError error = CGError.PaymentUnInitError;
            error.setExtra("mediaChPay is null error!");
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "call queryProductIdsInfo error:" + error.toJsonString());
            cbk.onError(error);
        }
    }

    public static boolean hasInitializedMedia() {
        if (mediaChPay != null) {
            return mediaChPay.hasInitialized();
        } else {
            return false;
        }
    }

    public static void payMedia() {
        // Reads the helper's params and clears the static field right away, so another buy fails
        // with ParamsError until new params are stored.
        final CGMediaChPayOrderParams params = CGCnmediaHelper.getInstance().getMediaChPayOrderParams();
        CGCnmediaHelper.getInstance().setCnMediaPayOrderParam(null);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call payMedia api:" + params.toJsonString());
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call payMedia api");
            // The channel's pay call always runs on the UI thread, because buy reaches this point
            // from a pool thread.
            CGMainThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaChPay.payMedia(params);
                }
            });
        } else {
            // With no channel loaded, the failure is only logged; the game's delegate gets no
            // purchase result from here.
            CGError error = CGError.PaymentUnInitError;
            error.setExtra("mediaChPay is null error!");
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "call payMedia error:" + error.toJsonString());
        }
    }

    public static void queryInCompleteOrderAndTryFinish(CGCallback cbk) {

        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call queryInCompleteOrderAndTryFinish api");
            mediaChPay.queryIncompleteOrders(cbk);
        } else {
            CGError error = CGError.ParamsError;
            error.setExtra("Error:mediaChPay == null!");
            cbk.onError(error);
        }
    }

    public static String getMediaName() {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call getMediaName api");
            return mediaChPay.mediaName();
        }
        return "";
    }

 public static int getMediaId() {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call getMediaName api");
            return mediaChPay.mediaId();
        }
        // 10000 is the channel id sent in the order request when no channel is loaded.
        return 10000;
    }


    public static HashMap<String, String> getPayExtra() {
        if (mediaChPay != null) {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "call getPayExtra api");
            // The channel may return null; requestPreOrderId replaces null with an empty map.
            return mediaChPay.payExtr();
        }
        return null;
    }

}
