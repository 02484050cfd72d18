package com.caltanix.sdk.internal;

/**
 * The current game user, as far as the SDK knows it.
 */
public class UserInfo {

    private String gameUserId;
    private String accountKey;
    private String snsId;
    private String email;
    private String createdTs;

    /** The game's own id for the user, or null when the game has not given one. */
    public String getGameUserId() {
        return gameUserId;
    }

    /** The account that logged in: its platform key, social id, email and creation time. */
    public void update(String accountKey, String snsId, String email, String createdTs) {
        this.accountKey = accountKey;
        this.snsId = snsId;
        this.email = email;
        this.createdTs = createdTs;
    }

    /** Nobody is logged in any more. */
    public void reset() {
        gameUserId = null;
        update(null, null, null, null);
    }
}
