package com.caltanix.sdk.internal;

/**
 * The current game user, as far as the SDK knows it.
 */
public class UserInfo {

    private String gameUserId;

    /** The game's own id for the user, or null when the game has not given one. */
    public String getGameUserId() {
        return gameUserId;
    }
}
