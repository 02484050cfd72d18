/*
 * Holds the result of an anti-addiction check for one account (fpid, account type, holiday flag,
 * duration and an optional error) and turns it into JSON, either as a string or as a JSONObject.
 * Fields are filled through setters and are read only when a conversion method or toString is
 * called, so a result must be fully set before it is converted.
 */
package com.caltanix.sdk.account.cn.bean;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiAddictionVerificationBean {
    private String fpid;
    private String isHoliday;
    private String duration;
    private CGError cgError;
    private CGAccountType cgAccountType;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public CGError getCGError() {
        return cgError;
    }

    public void setCGError(CGError pCGError) {
        cgError = pCGError;
    }

    public CGAccountType getCGAccountType() {
        return cgAccountType;
    }

    public void setCGAccountType(CGAccountType pCGAccountType) {
        cgAccountType = pCGAccountType;
    }

    public String getIsHoliday() {
        return isHoliday;
    }

    public void setIsHoliday(String isHoliday) {
        this.isHoliday = isHoliday;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }


    /**
     * isHoliday and duration are written only when non-empty, and error only when set, as the
     * string from CGError.toJsonString rather than a nested object. Android's JSONObject.put
     * removes the key when the value is null, so a null fpid is absent from the output. Returns
     * null if a JSONException is thrown.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fpid", fpid);
            // Unlike toJSONObject, the account type here goes through
            // CGAccountType.fromAccountTypeInt before being written.
            jsonObject.put("accountType", CGAccountType.fromAccountTypeInt(cgAccountType));
            if (!TextUtils.isEmpty(isHoliday)) {
                jsonObject.put("isHoliday", isHoliday);
            }
            if (!TextUtils.isEmpty(duration)) {
                jsonObject.put("duration", duration);
            }
            if (cgError != null) {
                jsonObject.put("error", cgError.toJsonString());
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fpid", fpid);
            // The CGAccountType object is put as is, so the value under accountType can differ
            // from the one toJsonString writes for the same bean.
            jsonObject.put("accountType", cgAccountType);
            if (!TextUtils.isEmpty(isHoliday)) {
                jsonObject.put("isHoliday", isHoliday);
            }
            if (!TextUtils.isEmpty(duration)) {
                jsonObject.put("duration", duration);
            }
            if (cgError != null) {
                jsonObject.put("error", cgError.toJsonString());
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "AntiAddictionVerificationBean{" +
                "fpid='" + fpid + '\'' +
                ", Error=" + cgError +
                ", AccountType=" + cgAccountType +
                ", isHoliday=" + isHoliday +
                ", duration=" + duration +
                '}';
    }
}
