package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

/**
 * The keys of the JSON results that the Unity wrappers hand the game, and their delivery.
 */
public class CGWrapperUtils {

    /**
     * JSON keys that the game's side reads; renaming one breaks what the game parses.
     */
    public static final String CALLBACK_FUNCTION_NAME = "callbackFunctionName";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    public static final String PRODUCT_ID = "productId";
    public static final String PROVIDER_ORDER_ID = "providerOrderId";
    public static final String THROUGH_CARGO = "throughCargo";

    /** Hands the result to the game's callback; with no callback it goes nowhere. */
    public static void UnitySendMessage(CGSDKUnityCallBack callBack, String message) {
        if (callBack != null) {
            callBack.onCommonResult(message);
        }
    }
}
