/*
 * Carries ID-card verification details for a user: new-user flag, creation timestamp, verify flag,
 * picture, ID card number, offline time and online interval. It serializes them to a JSON string
 * with snake_case keys. clear lets subclasses or code in the same package reset the verification
 * state.
 */
package com.caltanix.sdk.account.cn.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDCardInfoCNBean {

    private boolean isNew = false;
    private long createTs;
    private boolean isIdCardVerify = false;
    private String pic;
    private String idCard;
    private int offline_time;
    private long online_interval;

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public boolean isIdCardVerify() {
        return isIdCardVerify;
    }

    public void setIdCardVerify(boolean idCardVerify) {
        isIdCardVerify = idCardVerify;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public int getOffline_time() {
        return offline_time;
    }

    public void setOffline_time(int offline_time) {
        this.offline_time = offline_time;
    }

    public long getOnline_interval() {
        return online_interval;
    }

    public void setOnline_interval(long online_interval) {
        this.online_interval = online_interval;
    }

    /**
     * Resets only the verification-related fields, so createTs and pic keep their values after a
     * clear.
     */
    protected void clear() {
        isNew = false;
        isIdCardVerify = false;
        idCard = null;
        offline_time = 0;
        online_interval = 0;
    }

    /**
     * online_interval is not written. A null pic or idCard leaves its key out, because Android's
     * JSONObject.put removes a key whose value is null. Returns null if a JSONException is thrown.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("is_new", isNew);
            jsonObject.put("created_ts", createTs);
            jsonObject.put("is_verify_id_card", isIdCardVerify);
            jsonObject.put("pic", pic);
            jsonObject.put("id_card", idCard);
            jsonObject.put("offline_time", offline_time);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
