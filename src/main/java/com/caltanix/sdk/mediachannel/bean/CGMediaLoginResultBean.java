package com.caltanix.sdk.mediachannel.bean;

/**
 * What the channel SDK is told after a login: result "0" with the player's id and name, or the
 * error code with its message.
 */
public class CGMediaLoginResultBean {
    /**
     * "0" means success; any other value is the error code.
     */
    public String result;
    public String id;
    public String name;
    public String msg;
}
