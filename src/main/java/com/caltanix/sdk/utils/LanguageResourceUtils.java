package com.caltanix.sdk.utils;

import com.caltanix.sdk.ContextConstantUtils;

public class LanguageResourceUtils {

    /** The game's language from the SDK config ("game_language"), or null when it sets none. */
    public static String getGameLanguageCode() {
        // The config text is returned unchanged and not checked against any list.
        return ContextConstantUtils.getConfigParams("game_language");
    }
}
