package com.caltanix.sdk.account.removal;

/**
 * Who asks for the deletion: the name and ID of the account's real-name record, and a phone to
 * reach them (optional).
 */
public class CGBaseRemovalAccountInfo {

    /**
     * Each value goes unchanged into removeCNAccount's request as name, id_number and mobile.
     */
    private String name;
    private String idNumber;
    private String mobile;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
