/*
 * Builds, but does not show, full-screen CommonDialog instances that share a style and window
 * animation, both looked up by resource name through ResourceUtils. buildDialog inflates a
 * two-button warning layout, fills in its title, HTML message and button labels, and wires the
 * buttons to caller-supplied Runnables. buildNoNavigationDialog wraps a view the caller has
 * already built. Nothing here shows or dismisses the dialog, so the caller and its Runnables must
 * handle both.
 */
package com.caltanix.sdk.account.cn.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltanix.sdk.account.cn.CGAccountCN;
import com.caltanix.sdk.account.cn.view.CommonDialog;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.SystemUtil;

public class DialogUtil {

    public static Dialog buildDialog(
            final Activity activity,
            String title,
            String warnMessage,
            String rightBtnText,
            final Runnable positiveRunnable,
            String leftBtnText,
            final Runnable negativeRunnable
    ) {
        // A null activity yields null instead of a dialog, so callers must check the result before
        // showing it.
        if (activity == null) {
            return null;
        }

        // Views are found by resource name at runtime. If the layout lacks one of these ids,
        // findViewById returns null and the later setText or setOnClickListener call throws.
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "dd_common_warn_dialog"), null);
        TextView cancelBtn = view.findViewById(ResourceUtils.getId(activity, "cancel"));
        TextView fastLoginBtn = view.findViewById(ResourceUtils.getId(activity, "quick_login"));
        TextView warningTx = view.findViewById(ResourceUtils.getId(activity, "warning_tx"));
        LinearLayout protocolLy = view.findViewById(ResourceUtils.getId(activity, "protocol_ly"));
        TextView dialogTitle = view.findViewById(ResourceUtils.getId(activity, "title_tx"));

        // The title view is made visible only for a non-empty title; otherwise it keeps whatever
        // visibility the layout gives it.
        if (!TextUtils.isEmpty(title)){
            dialogTitle.setVisibility(View.VISIBLE);
            dialogTitle.setText(title);
            // The two protocol links are revealed and wired only when the title equals the
            // dd_core_protocol_title string exactly, so a differently worded title leaves them as
            // the layout has them.
            if (title.equals(ResourceUtils.getString(activity,"dd_core_protocol_title"))){
                protocolLy.setVisibility(View.VISIBLE);
                TextView userPro = view.findViewById(ResourceUtils.getId(activity, "user_server_pro"));
                TextView privatePro = view.findViewById(ResourceUtils.getId(activity, "privacy_pro"));
                userPro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SystemUtil.showWebViewDialog(activity, CGAccountCN.ACCOUNT_USER_SERVER_PROTOCOL_URL);
                    }
                });
                privatePro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SystemUtil.showWebViewDialog(activity, CGAccountCN.ACCOUNT_USER_PRIVACY_PROTOCOL_URL);
                    }
                });
            }
        }

        cancelBtn.setText(leftBtnText);
        fastLoginBtn.setText(rightBtnText);
        // Html.fromHtml parses warnMessage as markup, so tags render as formatting instead of
        // showing as text.
        warningTx.setText(Html.fromHtml(warnMessage));

        CommonDialog mDialog = new CommonDialog(activity, ResourceUtils.getStyleId(activity, "dd_dialog_fullscreen"));

        mDialog.setView(view);
        mDialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(activity, "popwin_anim"));
        // The listeners only run the Runnables, so both must be non-null or the click throws
        // NullPointerException.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                negativeRunnable.run();
            }
        });
        fastLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                positiveRunnable.run();
            }
        });

        return mDialog;
    }

    /**
     * Gives a caller-built view the same fullscreen style and popwin_anim animation as
     * buildDialog, with none of its buttons or title handling.
     */
    public static Dialog buildNoNavigationDialog( final Activity activity, View view ) {
        CommonDialog mDialog = new CommonDialog(activity, ResourceUtils.getStyleId(activity, "dd_dialog_fullscreen"));
        mDialog.setView(view);
        mDialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(activity, "popwin_anim"));
        return mDialog;
    }
}
