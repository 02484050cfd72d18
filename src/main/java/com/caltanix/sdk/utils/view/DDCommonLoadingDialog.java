/*
 * A dialog that, once created, shows the layout named dialog_common_loading and stays up on
 * touches outside it; the theme passed in decides its look.
 */
package com.caltanix.sdk.utils.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.caltanix.sdk.utils.ResourceUtils;

/**
 * A loading spinner over the screen, not cancelable by a touch outside.
 */
public class DDCommonLoadingDialog extends Dialog {

    public DDCommonLoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no layout of that name the id is 0 and setContentView throws.
        setContentView(ResourceUtils.getLayoutId(getContext(), "dialog_common_loading"));
        setCanceledOnTouchOutside(false);
    }
}
