/*
 * Builds ordinary log entries: a Builder starts with a tag and a module, each setter stores one
 * field and returns the builder so calls chain, and build hands back the entry. The module names
 * here sit beside those of the base class.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * The SDK's ordinary log entry, made with its Builder.
 */
public class CGNormalReportLog extends CGBaseLogBean {

    public static final String CN_MODULE = "cn";
    public static final String GLOBAL_MODULE = "global";
    public static final String ALIPAY_MODULE = "alipay";
    public static final String WECHAT_MODULE = "wechat";
    public static final String WECHAT_PAY_MODULE = "wechat_pay";

    public static class Builder {
        /**
         * The builder fills one entry in place and build returns that same object, so a setter
         * called after build still changes it, and a second build returns the same entry.
         */
        private final CGNormalReportLog log = new CGNormalReportLog();

        public Builder(String tag, String module) {
            log.tag = tag;
            log.module = module;
        }

        /**
         * Replaces the module given to the constructor.
         */
        public Builder module(String module) {
            log.module = module;
            return this;
        }

        public Builder subModule(String subModule) {
            log.subModule = subModule;
            return this;
        }

        /**
         * A null level is accepted; the writer then logs the entry at debug level.
         */
        public Builder logLevel(CGLog.LogLevel logLevel) {
            log.logLevel = logLevel;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            log.logType = logType;
            return this;
        }

        public Builder logs(String logs) {
            log.logs = logs;
            return this;
        }

        public Builder className(String className) {
            log.className = className;
            return this;
        }

        public Builder thirdSdkErrorCode(String thirdSdkErrorCode) {
            log.thirdSdkErrorCode = thirdSdkErrorCode;
            return this;
        }

        public Builder methodName(String methodName) {
            log.methodName = methodName;
            return this;
        }

        public Builder eTag(String eTag) {
            log.eTag = eTag;
            return this;
        }

        public Builder eventParams(String eventParams) {
            log.eventParams = eventParams;
            return this;
        }

        public Builder currentState(String currentState) {
            log.currentState = currentState;
            return this;
        }

        /**
         * The int is boxed, so once this is called the code is printed even when it is 0.
         */
        public Builder errorCode(int errorCode) {
            log.errorCode = errorCode;
            return this;
        }

        public CGNormalReportLog build() {
            return log;
        }
    }
}
