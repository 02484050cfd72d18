package com.caltanix.sdk.account.ageinfo;

import com.caltanix.sdk.account.bean.CGAccountInfo;

/**
 * The logged-in player's age phase and guardian consent, from the passport's account info.
 */
public class CGAccountAgeManager {

    /**
     * Created eagerly, so every caller shares this one instance.
     */
    private static final CGAccountAgeManager instance = new CGAccountAgeManager();

    /**
     * Null until set, and again after clearMinorPrivacyInfo.
     */
    private CGAccountInfo.Compliance minorPrivacyInfo;

    public static CGAccountAgeManager getInstance() {
        return instance;
    }

    public void setMinorPrivacyInfo(CGAccountInfo.Compliance compliance) {
        minorPrivacyInfo = compliance;
    }

    public void clearMinorPrivacyInfo() {
        minorPrivacyInfo = null;
    }
}
