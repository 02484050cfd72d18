package com.caltanix.sdk.social.wechat;

/**
 * The version of a mini program: release 0, test 1, preview 2 (WeChat's own values).
 */
public enum CGMiniProgramType {
    MINIPROGRAM_TYPE_RELEASE(0),
    MINIPROGRAM_TYPE_TEST(1),
    MINIPROGRAM_TYPE_PREVIEW(2);

    private final int status;

    CGMiniProgramType(int status) {
        this.status = status;
    }

    /**
     * Sent as this number, not the ordinal, so these values must stay as they are.
     */
    public int getStatus() {
        return status;
    }
}
