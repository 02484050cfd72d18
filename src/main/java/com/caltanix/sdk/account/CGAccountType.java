package com.caltanix.sdk.account;

/**
 * The ways a player logs in. Each type names its passport login call, the social module that
 * serves it and the platform key that the passport uses in platform ids and social details.
 */
public enum CGAccountType {
    /**
     * The declaration order is the number fromAccountTypeInt reports, so new types go at the end
     * and none is moved or removed.
     */
    WeChat(Group.Social, "wx", "social_login"),
    QQ(Group.Social, "qq", "social_login"),
    TapTap(Group.Social, "taptap", "social_login"),
    DouYin(Group.Social, "douyin", "social_login"),
    Alipay(Group.Social, "alipay", "social_login"),
    Express(Group.Express, "guest", "quick_login"),
    Email(Group.Email, "email", "login"),
    Mobile(Group.Mobile, "mobile", "loginWithPhoneCode"),
    CNMedia(Group.Media, "cnmedia", "media_login");

    public enum Group {
        Social, Express, Email, Mobile, Media
    }

    private final Group group;
    private final String socialPlatform;
    private final String api;

    CGAccountType(Group group, String socialPlatform, String api) {
        this.group = group;
        this.socialPlatform = socialPlatform;
        this.api = api;
    }

    public Group getGroup() {
        return group;
    }

    /** The social module's name for this type, e.g. "wechat". */
    public String getSocialType() {
        // The constant's name in lower case: WeChat gives "wechat" and CNMedia gives "cnmedia", so
        // renaming a constant changes the social type.
        return name().toLowerCase();
    }

    /** The passport's key for this type, e.g. "wx" in "wx:&lt;openid&gt;". */
    public String getSocialPlatform() {
        return socialPlatform;
    }

    /** The passport method that logs in or binds with this type. */
    public String getApi() {
        return api;
    }

    /** The type by its name (any case) or by its passport key; null when neither matches. */
    public static CGAccountType fromString(String type) {
        for (CGAccountType accountType : values()) {
            // Names match in any case, but passport keys match only exactly. The first match in
            // declaration order wins, and a null type matches nothing.
            if (accountType.name().equalsIgnoreCase(type) || accountType.socialPlatform.equals(type)) {
                return accountType;
            }
        }
        return null;
    }

    public static String fromAccountType(CGAccountType accountType) {
        return accountType == null ? null : accountType.name();
    }

    /** The type's number, as the BI reports count login modes; -1 for none. */
    public static int fromAccountTypeInt(CGAccountType accountType) {
        return accountType == null ? -1 : accountType.ordinal();
    }
}
