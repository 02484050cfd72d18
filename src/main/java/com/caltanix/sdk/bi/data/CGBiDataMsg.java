package com.caltanix.sdk.bi.data;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.DeviceUtils;
import com.google.gson.JsonObject;

/**
 * What the passport gets with a login to attribute the install: the game, this install's id, the
 * system and the game's version. Reached by reflection.
 */
public class CGBiDataMsg {

    /**
     * Built fresh on each call, using whichever context is active then.
     */
    public static JsonObject getSelfAttributionBaseData() {
        Context context = ContextConstantUtils.getActiveContext();
        JsonObject data = new JsonObject();
        // The property names are fixed; renaming one changes what the passport receives.
        data.addProperty("game_id", ContextConstantUtils.getGameId());
        data.addProperty("distinct_id", DeviceUtils.getDistinctId(context));
        data.addProperty("os", DeviceUtils.getOsName());
        data.addProperty("app_version", DeviceUtils.getGameVersionName(context));
        return data;
    }
}
