/*
 * Opens a survey page in a full-screen WebView activity and reports the outcome through a delegate
 * that is used once. initialize reads a domain, path and suffix from config and marks the module
 * ready only when all three are non-empty. openWjxSurvey checks, in order, for a current activity,
 * a survey already open, configuration, and a survey id, and gives the delegate a distinct error
 * for each failure. Otherwise it sets isExecuting, keeps the delegate, and on the UI thread builds
 * the URL and starts FullScreenWebViewActivity. That activity later calls onClose, which frees the
 * helper for the next survey and passes the result to the delegate.
 */
package com.caltanix.sdk.marketing.wjx;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.marketing.BaseMarketingHelper;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.json.JSONObject;

public class CGWjxHelper extends BaseMarketingHelper {
    /**
     * The single instance is built by SingletonHolder's class initialization on the first
     * getInstance call.
     */
    private CGWjxHelper() {
    }

    public interface OpenWjxSurveyDelegate extends Proguard {
        void onOpenWjxSurveyCallback(CGError error);
    }

    private static class SingletonHolder {
        private static final CGWjxHelper INSTANCE = new CGWjxHelper();
    }

    public static CGWjxHelper getInstance() {
        return CGWjxHelper.SingletonHolder.INSTANCE;
    }

    /**
     * Formats to "7.1.2.0.0" and is used only in the startup log.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.1.2.0", 0);
    public static final String LOG_TAG = CGWjxHelper.class.getSimpleName();
    /**
     * Query parameter that FullScreenWebViewActivity looks for. A navigation whose URL carries it
     * with a non-empty value closes the survey as completed.
     */
    public static final String SO_JUMP_INDEX = "sojumpindex";
    /**
     * True from a successful launch until onClose. While true, any further openWjxSurvey call is
     * refused.
     */
    private boolean isExecuting = false;
    private String domain;
    private String path;
    private String suffix;
    public OpenWjxSurveyDelegate wjxDelegate;
    private static CGLogUtil mLogUtil = new CGLogUtil("marketing", LOG_TAG);

    @Override
    public void initialize(JSONObject config) throws Exception {
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        traceRum(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d).logs("caltanix wjx init!")
                .build());
        // optString returns "" for a missing key. A missing value therefore leaves
        // moduleInitialized as it was, because this method never sets it back to false.
        domain = config.optString("mobile_wjx_domain");
        path = config.optString("mobile_wjx_path");
        suffix = config.optString("mobile_wjx_suffix");
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(suffix)) {
            moduleInitialized = true;
        }
    }

    /**
     * Each early return reports exactly one error and leaves isExecuting and wjxDelegate
     * untouched.
     */
    public void openWjxSurvey(String surveyId, JsonObject jsonObject, OpenWjxSurveyDelegate delegate) {
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        if (currentActivity == null) {
            if (delegate != null) {
                delegate.onOpenWjxSurveyCallback(CGError.CGActivityIsNull);
            }
            return;
        }
        // isExecuting is cleared by onClose, which the survey screen calls however it closes.
        if (isExecuting) {
            if (delegate != null) {
                delegate.onOpenWjxSurveyCallback(CGError.CGFunctionExecuting);
            }
            return;
        }

        if (!moduleInitialized) {
            if (delegate != null) {
                delegate.onOpenWjxSurveyCallback(CGError.CGUnConfiguredFPCS);
            }
            return;
        }

        if (TextUtils.isEmpty(surveyId)) {
            if (delegate != null) {
                delegate.onOpenWjxSurveyCallback(CGError.CGParamsError);
            }
            return;
        }
        // Set before the posted runnable runs, so a second call right after this one is refused
        // even before the activity has started.
        isExecuting = true;
        this.wjxDelegate = delegate;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, domain "d", path "p", id "123", suffix "aspx" and {"a":1} give
                // "d/p/123.aspx?a=1".
                String url = String.format("%s/%s/%s.%s%s"
                        , domain
                        , path
                        , surveyId
                        , suffix
                        , jsonToQuery(jsonObject)
                );
                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                        .logLevel(CGLog.LogLevel.d)
                        .logs("openWjxSurvey url :" + url)
                        .build());
                Intent intent = new Intent(currentActivity, FullScreenWebViewActivity.class);
                intent.putExtra("url", url);
                currentActivity.startActivity(intent);
            }
        });
    }

    public void onClose(boolean status) {
        // Cleared even when no delegate is held, so a new survey can always be opened after a
        // close.
        isExecuting = false;
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.MARKETING_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("onDialogDismiss status: " + status)
                .build());
        if (wjxDelegate != null) {
            // The delegate is let go before it is told, so the helper keeps nothing it captured.
            OpenWjxSurveyDelegate delegate = wjxDelegate;
            wjxDelegate = null;
            delegate.onOpenWjxSurveyCallback(status ? null : CGError.CGUserCancelled);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This returns "" for a null or empty object. Numbers keep their text, for example 2.7 stays
     * "2.7", and strings are URL-encoded; other values, null, objects and arrays included, become
     * empty.
     */
    public String jsonToQuery(JsonObject jsonObject) {
        StringBuilder sb = new StringBuilder();
        if (jsonObject != null && jsonObject.size() > 0) {
            sb.append("?");
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                JsonElement value = entry.getValue();
                String valueStr = "";
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    valueStr = value.getAsString();
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    valueStr = value.getAsString();
                }
                // Keys go in unencoded, and each pair ends with "&", for example {"a":1,"b":"x y"}
                // builds "?a=1&b=x%20y&".
                sb.append(entry.getKey()).append("=").append(Uri.encode(valueStr)).append("&");
            }
        }
        // A non-empty object always leaves a trailing "&", which is cut here. An empty builder is
        // left as it is.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public void traceRum(CGNormalReportLog log) {
        if (log != null) {
            LogUtil.terminal(log);
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }
}
