/*
 * Abstract, serializable holder of one player's passport session, where subclasses decide how save
 * and toJsonString store and render it. The setters only store values, except setFpid, which also
 * stamps the first-login time. clear drops everything clearNotContainSessionKey drops plus the
 * session key. Neither clearing method touches state, fromCache, accountType or firstLoginMillis.
 */
package com.caltanix.sdk.account;

import java.io.Serializable;

/**
 * A player's session with the passport: who is logged in, with which account type, the session
 * key and when it expires (epoch seconds). Closed: not started; Opened: started, nobody logged in;
 * Active: logged in.
 */
public abstract class CGSessionBase implements Serializable {

    /**
     * A fixed value, so the serialized form's version check passes between builds for as long as
     * this number stays the same.
     */
    private static final long serialVersionUID = 1L;

    public enum State {
        Closed, Opened, Active
    }

    /**
     * A new session starts Closed, and only setState moves it.
     */
    private State state = State.Closed;
    private boolean fromCache;
    private String fpid;
    private String sessionKey;
    private String email;
    private String mobile;
    private String snsId;
    private String snsPlatform;
    private String snsName;
    private String snsAccessToken;
    private long expireOn;
    /**
     * Wall-clock milliseconds, set only by setFpid and never reset by clearing.
     */
    private long firstLoginMillis;
    private CGAccountType accountType;

    public abstract void save();

    public abstract String toJsonString();

    /** Forgets the player, keeping the state and the session key. */
    public void clearNotContainSessionKey() {
        fpid = null;
        email = null;
        mobile = null;
        snsId = null;
        snsPlatform = null;
        snsName = null;
        snsAccessToken = null;
        // Zero, the field's default, so a cleared session reads the same as one never given an
        // expiry.
        expireOn = 0;
    }

    /**
     * The order doesn't matter, since the two steps touch different fields. Subclasses call this
     * to forget the player and the session key together.
     */
    protected void clear() {
        clearNotContainSessionKey();
        sessionKey = null;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isActive() {
        return state == State.Active;
    }

    /** Started: Opened, or Active with a player logged in. */
    public boolean isOpened() {
        return state == State.Opened || state == State.Active;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public void setFromCache(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public String getFpid() {
        return fpid;
    }

    /** A new player starts the clock that getFirstLoginMillis reads. */
    public void setFpid(String fpid) {
        // The time is stamped only for a non-null id that differs from the stored one. For
        // example, setFpid("a") stamps; a second setFpid("a") keeps the time; after clear, the
        // stored id is null, so setFpid("a") stamps again; setFpid(null) keeps the time but stores
        // null.
        if (fpid != null && !fpid.equals(this.fpid)) {
            firstLoginMillis = System.currentTimeMillis();
        }
        this.fpid = fpid;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    public String getSnsName() {
        return snsName;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public long getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(long expireOn) {
        this.expireOn = expireOn;
    }

    public CGAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(CGAccountType accountType) {
        this.accountType = accountType;
    }
}
