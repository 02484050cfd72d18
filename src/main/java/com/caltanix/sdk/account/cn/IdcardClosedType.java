/*
 * Three settings for the ID-card check: configurable, on or off.
 */
package com.caltanix.sdk.account.cn;

public enum IdcardClosedType {
    /**
     * 可配置
     */
    CONFIGURABLE,

    /**
     * 开启
     */
    OPENED,

    /**
     * 关闭
     */
    CLOSED
}
