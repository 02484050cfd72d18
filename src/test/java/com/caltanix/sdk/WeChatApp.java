package com.caltanix.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** The WeChat app, as far as it answers the game: a response for an entry activity. */
public final class WeChatApp {

    /** The intent with which WeChat hands the response to the game's entry activity. */
    public static Intent answer(Context context, Class<?> entryActivity, BaseResp resp, int command) {
        Bundle bundle = new Bundle();
        // The response's fields go into the same extras as the message fields below.
        resp.toBundle(bundle);
        // content and sdkVersion are held in locals so that the extras and the checksum call get
        // identical values. Changing one place means changing both.
        String content = "weixin://sendresp?appid=wx2001appid000000";
        int sdkVersion = 0x28000000;
        return new Intent(context, entryActivity).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", command);
    }
}
