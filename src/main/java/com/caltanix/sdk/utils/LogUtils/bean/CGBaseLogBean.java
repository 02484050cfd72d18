/*
 * Holds one structured log entry whose fields are package-private, so the builder in this package
 * fills them directly. The getters give the writer the tag, level and kind, and toString renders
 * the other fields as one line.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * One structured log entry: where it comes from (module, tag) and what it says.
 */
public class CGBaseLogBean {

    /**
     * Module names for the module field; CGNormalReportLog adds more of its own.
     */
    public static final String CORE_MODULE = "core";
    public static final String ACCOUNT_MODULE = "account";
    public static final String BI_MODULE = "bi";
    public static final String CAFFEINE_MODULE = "caffeine";
    public static final String MARKETING_MODULE = "marketing";
    public static final String PAYMENT_MODULE = "payment";
    public static final String SOCIAL_MODULE = "social";
    public static final String TOOLS_MODULE = "tools";

    String tag;
    String module;
    String subModule;
    /**
     * An entry built without a level is written as debug.
     */
    CGLog.LogLevel logLevel = CGLog.LogLevel.d;
    /**
     * Null unless set; when it is rum, the writer prefixes the line with "(rum) ".
     */
    CGLog.LogType logType;
    String logs;
    String methodName;
    String eTag;
    String eventParams;
    String currentState;
    /**
     * Boxed so an unset code stays null and is left out of the line, while a set 0 is still
     * printed.
     */
    Integer errorCode;
    String className;
    String thirdSdkErrorCode;

    public String getTag() {
        return tag;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    public CGLog.LogType getLogType() {
        return logType;
    }

    /** The whole entry on one line, as it is written to the log. */
    @Override
    public String toString() {
        // Module payment, subModule wechat, className Pay, methodName start, logs ok and errorCode
        // 3 give "[payment/wechat] Pay.start: ok errorCode=3"; a null module prints as "[null] ".
        StringBuilder sb = new StringBuilder("[").append(module);
        if (subModule != null) {
            sb.append('/').append(subModule);
        }
        sb.append("] ");
        if (className != null) {
            sb.append(className).append('.');
        }
        if (methodName != null) {
            sb.append(methodName).append(": ");
        }
        if (logs != null) {
            sb.append(logs);
        }
        if (eTag != null) {
            sb.append(" eTag=").append(eTag);
        }
        if (currentState != null) {
            sb.append(" state=").append(currentState);
        }
        if (errorCode != null) {
            sb.append(" errorCode=").append(errorCode);
        }
        if (thirdSdkErrorCode != null) {
            sb.append(" thirdSdkErrorCode=").append(thirdSdkErrorCode);
        }
        if (eventParams != null) {
            sb.append(" params=").append(eventParams);
        }
        return sb.toString();
    }
}
