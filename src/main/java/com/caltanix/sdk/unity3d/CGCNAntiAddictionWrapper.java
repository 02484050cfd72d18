/*
 * Bridges Unity calls to the anti-addiction presenter and the account module, and sends presenter
 * events back to Unity as JSON strings. setDelegate must run first: it stores the Unity callback
 * and registers the shared static delegate with the presenter, so events before that call do not
 * reach Unity. Each delegate method builds a JsonObject with a callback function name and payload,
 * logs it and hands the string to UnitSendMessage, which calls onCommonResult. The callback and
 * the weak activity reference are static, so they are shared by every caller in the process.
 */
package com.caltanix.sdk.unity3d;

import android.app.Activity;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.cn.AntiAddiction.PreventingAddictionPresenter;
import com.caltanix.sdk.account.cn.IdcardClosedType;
import com.caltanix.sdk.account.cn.bean.AntiAddictionVerificationBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

public class CGCNAntiAddictionWrapper implements Proguard {
    private static String LOG_TAG = CGCNAntiAddictionWrapper.class.getSimpleName();
    /**
     * Weak so that holding the activity here does not keep it from being garbage collected.
     */
    private static WeakReference<Activity> activityWeakReference = null;
    private static CGSDKUnityCallBack callBack;
    /**
     * Created once at class load; setDelegate registers this same instance again on every call.
     */
    private static PreventingAddictionPresenter.PreventingAddictionDelegate delegate = new PreventingAddictionPresenter.PreventingAddictionDelegate() {
        @Override
        public void OnRealNameAuthSuccess() {
            if (callBack != null) {
                JsonObject objectToUnity = new JsonObject();
                objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRealNameAuthSuccess");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onLoginSuccess success :%s", objectToUnity.toString()));
                UnitSendMessage(objectToUnity.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRealNameAuthSuccess success ," + "but callback is null");
            }
        }

        @Override
        public void OnAccountRealNameAuthError(CGError error) {
            if (callBack != null) {
                JsonObject objectToUnity = new JsonObject();
                objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRealNameAuthError");
                // Assumes a non-null error; a null one throws here, before anything is sent.
                objectToUnity.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAccountRealNameAuthError ERROR :%s", objectToUnity.toString()));
                UnitSendMessage(objectToUnity.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAccountRealNameAuthError success ," + "but callback is null");
            }
        }

        @Override
        public void onAntiAddictioncCallable(boolean isPlayable, AntiAddictionVerificationBean bean) {
            if (callBack != null) {
                JsonObject objectToUnity = new JsonObject();
                objectToUnity.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAntiAddictioncCallable");
                // Unity receives an integer, 1 for playable and 0 otherwise, not a JSON boolean.
                objectToUnity.addProperty("isPlayable", isPlayable?1:0);
                // The bean is nested as a JSON string, not as an object, so Unity must parse it a
                // second time; a null bean throws here.
                objectToUnity.addProperty(CGWrapperUtils.MESSAGE, bean.toJsonString());
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("OnAntiAddictioncCallable :%s", objectToUnity.toString()));
                UnitSendMessage(objectToUnity.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAntiAddictioncCallable success ," + "but callback is null");
            }
        }
    };

    //绑定社交信息
    public static void getBindSocialInfo () {
        // Always passes true to bindSocialInfo.
        CGAccount.getInstance().bindSocialInfo(true);
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        // Captures whichever activity is current at the time of this call; a later activity change
        // does not update it.
        activityWeakReference = new WeakReference<Activity>(ContextConstantUtils.getCurrentActivity());

        // A later call replaces the earlier callback; passing null stops delivery, since every
        // path checks callBack before sending.
        callBack = unityCallBack;
        PreventingAddictionPresenter.setPreventingAddictionDelegate(delegate);
    }

    public static void UnitSendMessage(String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", message, Thread.currentThread().getName()));

        // Messages sent while no callback is set are logged above and then dropped.
        if (callBack != null) {
            callBack.onCommonResult(message);
        }
    }

    public static void ShowAntiAddiction() {
    }
    public static int GetUserAge() {
        // Returns the age the presenter derives from the bound ID card.
        return PreventingAddictionPresenter.getInstance().getIdCardAge();
    }
    //type 0，可配置。1，打开。else，关闭
    public static void ShowRealNameAuthentication(int type) {
        IdcardClosedType idcardType;
        if (type == 0) {
            idcardType = IdcardClosedType.CONFIGURABLE;
        } else if (type == 1) {
            idcardType = IdcardClosedType.OPENED;
        } else {
            // Any value other than 0 or 1, for example 2 or -1, opens the window in the CLOSED
            // mode.
            idcardType = IdcardClosedType.CLOSED;
        }
        PreventingAddictionPresenter.getInstance().showBindIdCardWindow(idcardType);
    }
}
