package com.caltanix.sdk.mediachannel.protocal;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.CGMediaLoginResultBean;

/**
 * A media channel's account SDK, loaded as a plug-in: it logs the player in with the channel and
 * hands back what the passport checks.
 */
public abstract class CGAbstractMediaChAccount {

    public abstract void loginMedia(CGCallback callback);

    public abstract void switchAccount(CGCallback callback);

    public abstract void logOutMedia(CGCallback callback);

    public abstract void newUser(String fpid);

    /**
     * Gets the login outcome: result "0" with id and name, or the error code and message.
     */
    public abstract void afterLoginDoSomething(CGMediaLoginResultBean bean);
}
