package com.caltanix.sdk.account.cn.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The phone number field of the login and bind windows.
 */
public class PhoneEditText extends ClearEditText {

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The number as typed, without spaces; "" when empty. */
    public String getPhone() {
        // Only plain spaces are removed, so "138 0013 8000" gives "13800138000" and other
        // characters stay.
        return getText().toString().replace(" ", "");
    }
}
