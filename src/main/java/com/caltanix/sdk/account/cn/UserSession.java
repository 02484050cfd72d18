/*
 * Holds the result of one login as a serializable value: fpid, session key, channel user id and
 * token, expiry, creation time, mobile number and two flags. The constructor sets every field, and
 * the getters only read them; there are no setters. In the constructor's parameter order, mobile
 * comes before the two booleans and isNewUser comes before isIdCard, which differs from the field
 * order.
 */
package com.caltanix.sdk.account.cn;

import java.io.Serializable;

public class UserSession implements Serializable {

    private static long serialVersionUID = 10L;

    private String fpid;
    private String sessionKey;
    private String channelUid;
    private String channelToken;
    private long expireIn;
    private long fpidCreateTs;
    private boolean isNewUser;
    private String mobile;
    private boolean isIdCard;

    public UserSession(String fpid, String sessionKey, String channelUid, String channelToken, long expireIn,
                       long fpidCreateTs, String mobile, boolean isNewUser, boolean isIdCard) {
        this.fpid = fpid;
        this.sessionKey = sessionKey;
        this.channelUid = channelUid;
        this.channelToken = channelToken;
        this.expireIn = expireIn;
        this.fpidCreateTs = fpidCreateTs;
        this.isNewUser = isNewUser;
        this.mobile = mobile;
        this.isIdCard = isIdCard;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public long getExpireIn() {
        return expireIn;
    }

    public String getFpid() {
        return fpid;
    }

    public long getFpidCreateTs() {
        return fpidCreateTs;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean isNewUser() {
        return isNewUser;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isIdCard() {
        return isIdCard;
    }
}
