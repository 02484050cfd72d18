package com.caltanix.sdk.shortlink;

import android.net.Uri;

import com.caltanix.sdk.utils.LogUtil;

/**
 * Keeps the deferred deep link that reached the game from outside (a WeChat mini program), for
 * the game to act on.
 */
public class CGShortLinkManager {

    private static final CGShortLinkManager instance = new CGShortLinkManager();

    /**
     * Held only in memory, so it is lost when the process ends.
     */
    private Uri delayDeeplink;

    public static CGShortLinkManager getInstance() {
        return instance;
    }

    /**
     * Keeps only the latest link: a later call replaces it, and a null uri clears it.
     */
    public void parseDelayDeeplinkPayload(Uri uri) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGShortLinkManager", "delay deeplink: " + uri);
        delayDeeplink = uri;
    }

    /** The last deferred deep link received, or null. */
    public Uri getDelayDeeplink() {
        return delayDeeplink;
    }
}
