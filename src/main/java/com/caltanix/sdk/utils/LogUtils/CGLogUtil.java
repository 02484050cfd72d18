package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * A logger bound to one module and tag.
 */
public class CGLogUtil {

    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /** A builder already filled with this logger's tag and module. */
    public CGNormalReportLog.Builder setTerminalBuilder() {
        // The builder can still change the module; the tag stays this logger's.
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void logToTerminal(CGNormalReportLog log) {
        LogUtil.terminal(log);
    }
}
