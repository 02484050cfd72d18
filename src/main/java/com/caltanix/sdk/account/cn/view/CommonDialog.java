package com.caltanix.sdk.account.cn.view;

import android.content.Context;

/**
 * A dialog that shows the view handed to setView.
 */
public class CommonDialog extends BaseDialog {

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public String getViewName() {
        // Returns null: this dialog has no named layout of its own.
        return null;
    }
}
