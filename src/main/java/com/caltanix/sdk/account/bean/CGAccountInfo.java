/*
 * Holds one user's account profile: an identifier, email, mobile, linked social accounts, removal
 * status and compliance values. parseAccountInfo builds it from a server JSON object with
 * org.json, and toJsonString writes it back out with Gson. The two JSON shapes differ. Parsing
 * reads each social account as an object keyed by its type name, while serialization writes the
 * type as a "type" field. After parsing, the social list, DeleteInfo and Compliance are never
 * null, so serializing a parsed instance always emits all three sections.
 */
package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账户基本信息
 */
public class CGAccountInfo implements Proguard {
    private String fpid;
    private String email;
    private String mobile;
    /**
     * Null only if never set; parseAccountInfo always stores a list, which is empty when the
     * response has no social_detail array.
     */
    private List<SocialDetail> socialDetail;
    private DeleteInfo deleteInfo;
    private Compliance compliance;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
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

    public List<SocialDetail> getSocialDetail() {
        return socialDetail;
    }

    public void setSocialDetail(List<SocialDetail> socialDetail) {
        this.socialDetail = socialDetail;
    }

    public DeleteInfo getDeleteInfo() {
        return deleteInfo;
    }

    public void setDeleteInfo(DeleteInfo deleteInfo) {
        this.deleteInfo = deleteInfo;
    }

    public Compliance getCompliance() {
        return compliance;
    }

    public void setCompliance(Compliance compliance) {
        this.compliance = compliance;
    }

    /**
     * Builds the JSON text field by field, leaving out any null string or null section instead of
     * writing a JSON null.
     */
    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        if (fpid != null) {
            jsonObject.addProperty("fpid", fpid);
        }
        if (email != null) {
            jsonObject.addProperty("email", email);
        }
        if (mobile != null) {
            jsonObject.addProperty("mobile", mobile);
        }
        // Null entries in the list are skipped, so the written array can be shorter than
        // socialDetail.
        if (socialDetail != null) {
            JsonArray jsonArray = new JsonArray();
            for (SocialDetail detail : socialDetail) {
                if (detail != null) {
                    JsonObject socialJson = new JsonObject();
                    if (detail.getType() != null) {
                        // Entries with no type or nickname become an empty object, but they are
                        // still added.
                        socialJson.addProperty("type", CGAccountType.fromAccountType(detail.getType()));
                    }
                    if (detail.getNickName() != null) {
                        socialJson.addProperty("nick_name", detail.getNickName());
                    }
                    jsonArray.add(socialJson);
                }
            }
            jsonObject.add("social_detail", jsonArray);
        }

        if (deleteInfo != null) {
            jsonObject.add("delete_info", getDeleteObject());
        }

        // Both values are primitives and are always written; an unfilled Compliance gives 0 for
        // each.
        if (compliance != null) {
            JsonObject complianceObject = new JsonObject();
            complianceObject.addProperty("age_phase", compliance.getAgePhase());
            complianceObject.addProperty("consent_status", compliance.getConsentStatus());
            jsonObject.add("compliance", complianceObject);
        }
        return jsonObject.toString();
    }

    /**
     * Returns an empty object when deleteInfo is null; toJsonString only calls it after its own
     * null check.
     */
    private JsonObject getDeleteObject() {
        JsonObject deleteObject = new JsonObject();
        if (deleteInfo == null) {
            return deleteObject;
        } else {
            //保证关键字段存在
            deleteObject.addProperty("code", deleteInfo.getCode());
            // code_general goes through statusToInt so the enum is written as an integer, the same
            // form parseAccountInfo reads back with getStatusFromInt.
            if (deleteInfo.getCodeGeneral() != null) {
                deleteObject.addProperty("code_general", CGAccountRemoveGeneralStatus.statusToInt(deleteInfo.getCodeGeneral()));
            }
            //可选填的字段
            if (deleteInfo.getDelayTime() != null) {
                deleteObject.addProperty("delay_time", deleteInfo.getDelayTime());
            }
            if (deleteInfo.getSurplusTime() != null) {
                deleteObject.addProperty("surplus_time", deleteInfo.getSurplusTime());
            }
            if (deleteInfo.getApplicationTime() != null) {
                deleteObject.addProperty("application_time", deleteInfo.getApplicationTime());
            }
            if (deleteInfo.getDeleteTime() != null) {
                deleteObject.addProperty("delete_time", deleteInfo.getDeleteTime());
            }
            return deleteObject;
        }
    }

    /**
     * Returns null only for null input. optString yields "" for absent keys, so fpid, email and
     * mobile are never null after parsing.
     */
    public static CGAccountInfo parseAccountInfo(JSONObject data) {
        if (data == null) {
            return null;
        }
        CGAccountInfo info = new CGAccountInfo();
        info.setFpid(data.optString("fpid"));
        info.setEmail(data.optString("email"));
        info.setMobile(data.optString("mobile"));

        JSONArray array = data.optJSONArray("social_detail");
        List<SocialDetail> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject socialObject = array.optJSONObject(i);
                // Only the element's first key is read; it is taken as the account type name, and
                // its value is expected to hold nick_name and social_id.
                String typeString = socialObject.keys().next();
                JSONObject detailObject = socialObject.optJSONObject(typeString);

                SocialDetail detail = new SocialDetail();
                // When the value under that key is not an object, an empty SocialDetail with null
                // type and nick name is still added, so the list keeps one entry per array
                // element.
                if (detailObject != null) {
                    detail.setType(CGAccountType.fromString(typeString));
                    detail.setNickName(detailObject.optString("nick_name"));
                    // A linked mobile account overrides the top-level mobile: if the response has
                    // "mobile":"" and a social entry "mobile":{"social_id":"123"}, getMobile
                    // returns "123".
                    if ("mobile".equals(typeString)) {
                        info.setMobile(detailObject.optString("social_id"));
                    }
                }
                list.add(detail);
            }
        }
        info.setSocialDetail(list);

        // The global removal block wins when both are present; remove_user is read only if
        // remove_user_global is absent or not an object.
        JSONObject removalObject = data.optJSONObject("remove_user_global");
        if (removalObject == null) {
            removalObject = data.optJSONObject("remove_user");
        }
        // DeleteInfo is created even with no removal block, leaving code at 0, codeGeneral and all
        // times null.
        DeleteInfo deleteInfo = new DeleteInfo();
        if (removalObject != null) {
            // A missing code or code_general becomes -99 rather than 0, so a removal block without
            // a code is kept apart from a code of 0.
            deleteInfo.setCode(removalObject.optInt("code", -99));
            deleteInfo.setCodeGeneral(CGAccountRemoveGeneralStatus.getStatusFromInt(removalObject.optInt("code_general", -99)));
            deleteInfo.setDelayTime(removalObject.optString("delay_time"));
            deleteInfo.setSurplusTime(removalObject.optString("surplus_time"));
            deleteInfo.setApplicationTime(removalObject.optString("application_time"));
            deleteInfo.setDeleteTime(removalObject.optString("delete_time"));
        }
        info.setDeleteInfo(deleteInfo);

        // Missing age_phase or consent_status read as 0 through optInt.
        JSONObject complianceObject = data.optJSONObject("compliance");
        Compliance compliance = new Compliance();
        if (complianceObject != null) {
            compliance.setAgePhase(complianceObject.optInt("age_phase"));
            compliance.setConsentStatus(complianceObject.optInt("consent_status"));
        }
        info.setCompliance(compliance);
        return info;
    }

    /**
     * Removal state for the account. code and the times come straight from the server block, and
     * codeGeneral is the enum form of code_general.
     */
    public static class DeleteInfo {
        private int code;
        private CGAccountRemoveGeneralStatus codeGeneral;
        private String delayTime;
        private String surplusTime;
        /**
         * 注销申请时间
         */
        private String applicationTime;
        private String deleteTime;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public CGAccountRemoveGeneralStatus getCodeGeneral() {
            return codeGeneral;
        }

        public void setCodeGeneral(CGAccountRemoveGeneralStatus codeGeneral) {
            this.codeGeneral = codeGeneral;
        }

        public String getDelayTime() {
            return delayTime;
        }

        public void setDelayTime(String delayTime) {
            this.delayTime = delayTime;
        }

        public String getSurplusTime() {
            return surplusTime;
        }

        public void setSurplusTime(String surplusTime) {
            this.surplusTime = surplusTime;
        }

        public String getApplicationTime() {
            return applicationTime;
        }

        public void setApplicationTime(String applicationTime) {
            this.applicationTime = applicationTime;
        }

        public String getDeleteTime() {
            return deleteTime;
        }

        public void setDeleteTime(String deleteTime) {
            this.deleteTime = deleteTime;
        }
    }

    /**
     * One linked account. type is null when the parsed entry's value was not an object.
     */
    public static class SocialDetail {
        private CGAccountType type;
        private String nickName;

        public CGAccountType getType() {
            return type;
        }

        public void setType(CGAccountType type) {
            this.type = type;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }
    }

    /**
     * Both fields default to 0 when no compliance block was parsed.
     */
    public static class Compliance {
        //用户年龄组
        private int agePhase;
        //给予的同意状态
        private int consentStatus;

        public int getAgePhase() {
            return agePhase;
        }

        public void setAgePhase(int agePhase) {
            this.agePhase = agePhase;
        }

        public int getConsentStatus() {
            return consentStatus;
        }

        public void setConsentStatus(int consentStatus) {
            this.consentStatus = consentStatus;
        }
    }
}
