/*
 * Holds the one account session for this region and keeps it in local storage as a JSON record
 * under "account_session_cn". The static initializer builds the instance when the class loads. It
 * parses that record if one exists. Otherwise it migrates a Base64-serialized object left under
 * "session" (either this class or an older session type) into the JSON record and wipes the old
 * entry. jsonConvertObject and toJsonString read and write that record; save writes it only while
 * the session is active, and clear, close and deActive wipe it and reset the fields.
 */
package com.caltanix.sdk.account.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.funplus.sdk.account.FunplusSession;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CGSessionCN extends CGSessionBase implements Proguard {

    private static final long serialVersionUID = 7421096634182621219L;
    private static final String PREF_NAME = "com.funplus.sdk";
    /**
     * Set during class load and replaced wholesale each time jsonConvertObject runs; callers reach
     * it through getInstance.
     */
    private static CGSessionCN instance = null;
    /**
     * Assigned only in the migration branch of the static initializer, where an older stored
     * session object is read and converted to JSON.
     */
    private static FunplusSession funplusSession;
    private boolean isNew = false;
    private boolean isIdCardVerify = false;
    /**
     * Stored as session_expire_in; this is separate from the base class expiry that
     * checkSessionEnable tests.
     */
    private long expirein;
    private long createTs;
    private String pic;
    private String idCard;
    private int offline_time;
    /**
     * Not written by toJsonString, so it is 0 after every reload.
     */
    private long online_interval;

    private static final String LOG_TAG = "CGSessionCN";

    /**
     * Private, so instances come only from the static initializer, jsonConvertObject or
     * deserialization; a new one starts Closed and not from cache.
     */
    private CGSessionCN() {
        setFromCache(false);
        setState(CGSessionBase.State.Closed);
    }

    /**
     * Never null once the class has loaded, because the static initializer falls back to a fresh
     * Closed instance.
     */
    public static CGSessionCN getInstance() {
        return instance;
    }

    @Override
    public void save() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save");
        // When the session is not active nothing is written, so any earlier stored record stays in
        // place.
        if (isActive()) {
            LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "account_session_cn", toJsonString());
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save isActive() true");
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "save isActive() false");
        }
    }

    /**
     * 与 clearNotContainSessionKey() 共享实现
     */
    @Override
    protected void clear() {
        // Removes both the JSON record and the legacy "session" entry from local storage, then
        // from the private preferences file through wipe, so the next class load finds nothing to
        // restore or migrate.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "account_session_cn");
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "session");
        wipe("session");
        clearNotContainSessionKey();
        // The session key is cleared last and on its own, because clearNotContainSessionKey
        // deliberately leaves it in place.
        setSessionKey(null);
    }

    @Override
    public void clearNotContainSessionKey() {
        // Base fields are reset first, then this class's own; the stored "id_card" entry and the
        // global ID-card flag are cleared too, while the session key survives.
        super.clearNotContainSessionKey();
        this.isNew = false;
        this.isIdCardVerify = false;
        ContextConstantUtils.setIsIdCardVerify(false);
        this.idCard = null;
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), "id_card");
        this.offline_time = 0;
        this.online_interval = 0;
        this.pic = null;
    }


    public void close() {
        // State is set before clearing, because clear itself never changes state.
        setState(CGSessionBase.State.Closed);
        clear();
    }

    public void logout() {
        // The session is emptied before the account object is notified, so onLogout already sees
        // the cleared session.
        deActive();
        CGAccountCN.getInstance().onLogout();
    }

    public void deActive() {
        // Unlike close, this leaves the state Opened rather than Closed after wiping.
        setState(CGSessionBase.State.Opened);
        clear();
    }

    public boolean checkSessionEnable() {
        // Only null is rejected, so an empty fpid or key still passes; the expiry must be
        // positive, so an expire_on of 0 gives false.
        return !(getFpid() == null || getSessionKey() == null || getExpireOn() <= 0L);

    }

    /**
     * 未实名认证的非游客账号
     *
     * @return true ：是，false：否
     */
    public boolean socialNoIdCardVerify() {
        // True for any account type other than Express whose ID card is not verified; an Express
        // account always gives false here.
        if (!isIdCardVerify && !getAccountType().equals(CGAccountType.Express)) {
            return true;
        }
        return false;
    }

    /**
     * 没绑定手机号的游客
     *
     * @return true ：是，false：否
     */
    public boolean guestNoMobile() {
        // Needs both the Express type and a null or empty mobile.
        if (getAccountType().equals(CGAccountType.Express) && TextUtils.isEmpty(getMobile())) {
            return true;
        }
        return false;
    }


    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPic() {
        return pic;
    }

    public boolean isIdCardVerify() {
        return isIdCardVerify;
    }

    public void setIdCardVerify(boolean idCardVerify) {
        isIdCardVerify = idCardVerify;
        // Mirrors the flag into ContextConstantUtils so code that reads the global value agrees
        // with this session.
        ContextConstantUtils.setIsIdCardVerify(idCardVerify);
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        // Persisted under "id_card" before the field is set, so the stored copy exists even
        // without a save; clearNotContainSessionKey wipes it.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "id_card", idCard);
        this.idCard = idCard;
    }

    public int getOfflineTime() {
        return offline_time;
    }

    public void setOfflineTime(int offlineTime) {
        this.offline_time = offlineTime;
    }

    public long getOnlineInterval() {
        return online_interval;
    }

    public void setOnlineInterval(long online_interval) {
        this.online_interval = online_interval;
    }

    public void setExpirein(long expirein) {
        this.expirein = expirein;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public static void jsonConvertObject(String data) {
        try {
            // The instance is replaced before parsing starts. If a required key is missing, the
            // exception leaves this partly filled session as the instance instead of the previous
            // one.
            instance = new CGSessionCN();
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("expire_on")) {
                instance.setExpireOn(jsonObject.getLong("expire_on"));
            }
            // account_type, fpid and session_key are read with getString and throw when absent;
            // every other key is optional and guarded by has.
            String accountTypeName = jsonObject.getString("account_type");
            instance.setAccountType(CGAccountType.fromString(accountTypeName));
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("oldSession:" + accountTypeName).build());
            instance.setFpid(jsonObject.getString("fpid"));
            instance.setSessionKey(jsonObject.getString("session_key"));

            if (jsonObject.has("email")) {
                instance.setEmail(jsonObject.getString("email"));
            }
            if (jsonObject.has("mobile")) {
                instance.setMobile(jsonObject.getString("mobile"));
            }
            if (jsonObject.has("sns_id")) {
                instance.setSnsId(jsonObject.getString("sns_id"));
            }
            if (jsonObject.has("sns_platform")) {
                instance.setSnsPlatform(jsonObject.getString("sns_platform"));
            }
            if (jsonObject.has("sns_name")) {
                instance.setSnsName(jsonObject.getString("sns_name"));
            }
            if (jsonObject.has("session_expire_in")) {
                instance.setExpirein(jsonObject.getLong("session_expire_in"));
            }
            if (jsonObject.has("created_ts")) {
                instance.setCreateTs(jsonObject.getLong("created_ts"));
            }
            if (jsonObject.has("created_ts")) {
                instance.setCreateTs(jsonObject.getLong("created_ts"));
            }
            if (jsonObject.has("is_verify_id_card")) {
                instance.setIdCardVerify(jsonObject.getBoolean("is_verify_id_card"));
            }
            if (jsonObject.has("pic")) {
                instance.setPic(jsonObject.getString("pic"));
            }
            if (jsonObject.has("id_card")) {
                instance.setIdCard(jsonObject.getString("id_card"));
            }
            if (jsonObject.has("offline_time")) {
                instance.setOfflineTime(jsonObject.getInt("offline_time"));
            }

            // The separate "created_ts" entry is written only once: when it is still empty and the
            // session has a positive creation time.
            String storedCreatedTs = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "created_ts", "");
            long createdTS = instance.getCreateTs();
            if (TextUtils.isEmpty(storedCreatedTs) && createdTS > 0) {
                JSONObject json = new JSONObject();
                json.put("fpid", instance.getFpid());
                // Values of 11 digits or fewer are multiplied by 1000, so 1700000000 becomes
                // 1700000000000; longer values are stored unchanged.
                if (Long.toString(createdTS).length() <= 11) {
                    json.put("created_ts", createdTS * 1000);
                } else {
                    json.put("created_ts", createdTS);
                }

                LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).logLevel(CGLog.LogLevel.d).logs("created_tsresave :" + json.toString()).build());
                LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "created_ts", json.toString());
            }
        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal, and instance keeps whatever
            // fields were set before the failure.
            e.printStackTrace();
            Log.e(LOG_TAG, "jsonConvertObject error:" + e.getMessage());
        }
    }

    @Override
    public String toJsonString() {
        // A null getter result drops its key, because put with a null value removes the mapping;
        // the has checks in jsonConvertObject then skip that key on reload.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fpid", getFpid());
            jsonObject.put("session_key", getSessionKey());
            jsonObject.put("is_new", isNew);
            jsonObject.put("email", getEmail());
            jsonObject.put("expire_on", getExpireOn());

            // The enum name is written here, and jsonConvertObject turns it back through
            // CGAccountType.fromString.
            jsonObject.put("account_type", getAccountType().name());
            jsonObject.put("sns_platform", getSnsPlatform());
            jsonObject.put("sns_id", getSnsId());
            jsonObject.put("sns_name", getSnsName());
            jsonObject.put("session_expire_in", expirein);
            jsonObject.put("created_ts", createTs);
            jsonObject.put("is_verify_id_card", isIdCardVerify);
            jsonObject.put("mobile", getMobile());
            jsonObject.put("pic", pic);
            jsonObject.put("id_card", idCard);
            jsonObject.put("offline_time", offline_time);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of a record when a JSONException occurs.
            return null;
        }
    }

    private static String retrieve(String key, String fallback) {
        // Reads the class's own private preferences file instead of LocalStorageUtils, to reach
        // the legacy entries that the static initializer migrates.
        SharedPreferences prefs = ContextConstantUtils.getActiveContext().getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
        try {
            return prefs.getString(key, fallback);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return fallback;
        }
    }


    /**
     * Returns null when the key is absent or the value fails to decode or deserialize, since every
     * exception is caught here.
     */
    private static Object readObject(String key) {
        Object obj = null;
        try {
            String encoded = retrieve(key, null);
            if (encoded != null) {
                byte[] data = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                obj = ois.readObject();
                ois.close();
                bais.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    private static void wipe(String key) {
        // Uses the current activity instead of the active context; commit writes synchronously, so
        // the entry is gone before the method returns.
        SharedPreferences prefs = ContextConstantUtils.getCurrentActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    static {
        // Runs once at class load, so getActiveContext must already return a usable context before
        // CGSessionCN is first touched.
        Context context = ContextConstantUtils.getActiveContext();
        String sessionJson = LocalStorageUtils.retrieve(context, "account_session_cn", "");
        if (!TextUtils.isEmpty(sessionJson)) {
            // When the JSON record is present, the legacy entry is dropped without being read.
            LocalStorageUtils.wipe(context, "session");
            jsonConvertObject(sessionJson);
        } else {
            // The old serialized object is looked for in LocalStorageUtils first, then in the
            // private preferences file.
            Object sessionObj = LocalStorageUtils.readObject(ContextConstantUtils.getActiveContext(), "session");
            if (sessionObj == null) {
                sessionObj = readObject("session");
            }
            if (sessionObj instanceof CGSessionCN) {
                // Adopted as is, then saved again as JSON so the next load takes the first branch.
                instance = (CGSessionCN) sessionObj;
                String oldSessionJson = instance.toJsonString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession");
                LocalStorageUtils.save(context, "account_session_cn", oldSessionJson);
                LocalStorageUtils.wipe(context, "session");
            } else if (sessionObj instanceof FunplusSession) {
                funplusSession = (FunplusSession) sessionObj;
                String oldSessionJson = funplusSession.toJsonString();
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession");
                // The instance takes only the keys jsonConvertObject reads, while the full JSON of
                // the older object is saved as the new record.
                jsonConvertObject(oldSessionJson);
                wipe("session");
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "get old CGSession");
                LocalStorageUtils.save(context, "account_session_cn", oldSessionJson);
            }
        }

        // Reached when nothing was stored or the stored object was neither type; the fresh
        // instance stays Closed.
        if (instance == null) {
            instance = new CGSessionCN();
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("instance =null").build());
        } else {
            // The session counts as cached only when both fpid and session key are non-empty, and
            // the state follows: Active if cached, else Closed. Expiry is not checked here.
            instance.setFromCache(!TextUtils.isEmpty(instance.getFpid()) && !TextUtils.isEmpty(instance.getSessionKey()));
            instance.setState(instance.isFromCache() ? State.Active : State.Closed);
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.ACCOUNT_MODULE).module(CGNormalReportLog.ACCOUNT_MODULE)
                    .logLevel(CGLog.LogLevel.d).logs("instance !=null " + instance.isFromCache() + ";" + instance.getState()).build());
        }
    }
}
