/*
 * An enum whose only constant is BindPhone.
 */
package com.caltanix.sdk.account.cn.Utils;

public enum DialogId {
    BindPhone;
}
