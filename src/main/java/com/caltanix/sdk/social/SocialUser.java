package com.caltanix.sdk.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of a social platform as a social login returns it.
 */
public class SocialUser {

    private final String uid;
    private final String pic;
    private final String name;
    private final String gender;
    private final String email;
    private final String accessToken;

    public SocialUser(String uid, String pic, String name, String gender, String email, String accessToken) {
        this.uid = uid;
        this.pic = pic;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.accessToken = accessToken;
    }

    /** What the passport login needs: uid and access_token, with the profile. */
    public JSONObject toJson() {
        // Built on the profile, so the login JSON also carries uid, name, pic and gender.
        JSONObject json = toUserInfoJson();
        try {
            json.put("email", email);
            json.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** The profile that the game shows. */
    public JSONObject toUserInfoJson() {
        // A null field is left out of the JSON, since org.json's put with a null value removes the
        // key.
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("name", name);
            json.put("pic", pic);
            json.put("gender", gender);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
