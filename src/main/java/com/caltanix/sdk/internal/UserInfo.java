package com.caltanix.sdk.internal;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * The current game user, as far as the SDK knows it.
 */
public class UserInfo {

    private String gameUserId;
    private String gameServerId;
    private String level;
    private String vipLevel;
    private String accountKey;
    private String snsId;
    private String email;
    private String createdTs;

    /** The game's own id for the user, or null when the game has not given one. */
    public String getGameUserId() {
        return gameUserId;
    }

    /** The logged-in player's id (fpid), or null. */
    public String getUid() {
        // Read from ContextConstantUtils on each call and not kept here, so reset does not clear
        // it.
        return ContextConstantUtils.getUserId();
    }

    /** The game server, level and VIP level the game told of; null when it has not. */
    public String getGameServerId() {
        return gameServerId;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getEmail() {
        return email;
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
        // Only the game user id and the account fields are cleared; the server, level and VIP
        // level stay as they were.
        gameUserId = null;
        update(null, null, null, null);
    }
}
