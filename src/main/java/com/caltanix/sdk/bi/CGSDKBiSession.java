package com.caltanix.sdk.bi;

/**
 * The BI session that the passport opens at login; its id goes with the player's events.
 */
public class CGSDKBiSession {

    /**
     * Null until createSessionId runs; nothing here resets it.
     */
    private static String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    /** Reached by reflection when a login answers a BI session id. */
    private static void createSessionId(String id) {
        sessionId = id;
    }
}
