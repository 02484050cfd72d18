package com.caltanix.sdk.unity3d.core;

import com.caltanix.sdk.proguardkeep.Proguard;

/**
 * A callback that the game hands the SDK's Unity wrappers.
 */
public interface CGSDKUnityCallBack extends Proguard {
    /** One result, as the JSON text that the wrapper builds. */
    void onCommonResult(String json);
}
