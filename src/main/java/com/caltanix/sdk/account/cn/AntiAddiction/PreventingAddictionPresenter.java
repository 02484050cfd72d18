/*
 * Singleton presenter that connects the anti-addiction timer to a caller's delegate and holds
 * helpers for the ID card window and stored user values. Setting the delegate also installs a
 * forwarding delegate on AntiAddictionVerification. The closed type passed to showBindIdCardWindow
 * is kept in a static field that getClosedStatus returns.
 */
package com.caltanix.sdk.account.cn.AntiAddiction;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cn.IdcardClosedType;
import com.caltanix.sdk.account.cn.Utils.ConstantUtils;
import com.caltanix.sdk.account.cn.bean.AntiAddictionVerificationBean;
import com.caltanix.sdk.account.cn.views.WindowManagerCN;
import com.caltanix.sdk.utils.LocalStorageUtils;

public class PreventingAddictionPresenter {
    public interface PreventingAddictionDelegate {
        void onAntiAddictioncCallable(boolean isSuccess, AntiAddictionVerificationBean object);

        void OnAccountRealNameAuthError(CGError error);
        void OnRealNameAuthSuccess();
    }

    private static final String LOG_TAG               = "PreventingAddictionPres";
    private static PreventingAddictionDelegate preventingAddictionDelegate;

    private static final PreventingAddictionPresenter instance = new PreventingAddictionPresenter();

    public static PreventingAddictionPresenter getInstance() {
        return instance;
    }

    private PreventingAddictionPresenter() {
    }

    /**
     * The anonymous forwarder captures the parameter, which shadows the static field, so results
     * go to the delegate passed in this call; passing null makes the forwarder drop every result.
     */
    public static void setPreventingAddictionDelegate(final PreventingAddictionDelegate preventingAddictionDelegate) {
        PreventingAddictionPresenter.preventingAddictionDelegate = preventingAddictionDelegate;
        AntiAddictionVerification.getInstance().setDelegate(new AntiAddictionVerification.Delegate() {
            @Override
            public void onAntiAddictioncCallable(boolean isSuccess, AntiAddictionVerificationBean object) {
                if (preventingAddictionDelegate != null  ) {
                    preventingAddictionDelegate.onAntiAddictioncCallable(isSuccess, object);
                }

            }
        });
    }

    public static PreventingAddictionDelegate getPreventingAddictionDelegate() {
        return preventingAddictionDelegate;
    }

    public IdcardClosedType getClosedStatus() {
        return idcardClosedType;
    }

    /**
     * Defaults to CONFIGURABLE and is overwritten by each showBindIdCardWindow call.
     */
    public static IdcardClosedType idcardClosedType = IdcardClosedType.CONFIGURABLE;

    /**
     * The type is stored before the window is posted to the UI thread, so it is already set when
     * showIdCard runs.
     */
    public void showBindIdCardWindow(final IdcardClosedType idcardClosedType) {
        PreventingAddictionPresenter.idcardClosedType = idcardClosedType;
        WindowManagerCN.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManagerCN.getInstance().showIdCard();
            }
        });
    }

    /**
     * Returns 0 when no creation timestamp has been stored.
     */
    public long getUserCreateTimeStamp() {
        return LocalStorageUtils.retrieveLong(ContextConstantUtils.getActiveContext(), "user_create_ts", 0L);
    }

    /**
     * Returns ConstantUtils.AGE_DEFAULT when no age has been stored.
     */
    public int getIdCardAge() {
        return LocalStorageUtils.retrieveInt(ContextConstantUtils.getActiveContext(), "id_card_age_gov", ConstantUtils.AGE_DEFAULT);
    }

}
