package com.caltanix.sdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Short messages to the player; while an SDK dialog is up they are shown in its context.
 */
public class ToastUtil {

    /**
     * Created eagerly, so there is one instance. The dialog it holds stays referenced until it is
     * replaced or set to null.
     */
    private static final ToastUtil instance = new ToastUtil();

    private Dialog dialog;

    public static ToastUtil getInstance() {
        return instance;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /** Shows the text; empty text shows nothing. */
    public void toastMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // A dialog that is set but not showing falls back to the active context. Call this on a
        // thread with a Looper, as Toast.makeText requires one.
        Context context = dialog != null && dialog.isShowing() ? dialog.getContext() : ContextConstantUtils.getActiveContext();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
