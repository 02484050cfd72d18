package com.caltanix.sdk.account.removal.global;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.RequestHelper;
import com.caltanix.sdk.account.bean.CGSUserCenterConfig;
import com.caltanix.sdk.account.cn.CGSessionCN;
import com.caltanix.sdk.account.removal.AccountRemovalBean;
import com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;
import com.caltanix.sdk.account.removal.cn.CGAccountRemovalCNInterface;
import com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcessData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Account deletion: keeps where the logged-in account's deletion stands (from the passport's
 * account info), checks the player's ID against the verified one, sends the deletion and revoke
 * requests and tells the game's removal delegate.
 */
public class CGRemoveAccountManager {

    private static final CGRemoveAccountManager instance = new CGRemoveAccountManager();

    /**
     * Static and shared by every caller. It is Normal until a reply says otherwise, and Normal
     * again after a reply without a deletion record.
     */
    public static CGAccountRemoveGeneralStatus removeStatusCodeGeneral = CGAccountRemoveGeneralStatus.Normal;
    /**
     * The passport's detailed code; 0 when the reply has no deletion record.
     */
    public static int removeStatusCode;

    /** Set by the game to take the user centre's delete tap itself. */
    public OnClickUserCenterDeleteAction onClickUserCenterDeleteAction;

    private Delegate delegate;
    private CGSUserCenterConfig config;
    private CGAccountRemovalCNInterface accountDeletionCNInterface;
    private CGAccountRemovalDetailInfo accountRemovalDetailInfo;

    public interface Delegate {
        void onRemoveAccountCallback(String userId, CGAccountRemoveGeneralStatus status, int code, CGError error);
    }

    public interface OnClickUserCenterDeleteAction {
        void onClickUserCenterDeleteAction();
    }

    public interface RemovalCallBack {
        void callback(AccountRemovalBean bean);
    }

    public static CGRemoveAccountManager getInstance() {
        return instance;
    }

    /** The game's removal delegate, told where the account's deletion stands. */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    /** How the game wants the user centre shown, such as its delete entry. */
    public void setConfig(CGSUserCenterConfig config) {
        this.config = config;
    }

    public CGSUserCenterConfig getConfig() {
        return config;
    }

    /** The game's answer after it took the user centre's delete tap. */
    public void continueDeleteAccountProcess(CGSRemoveAccountProcessData data) {
        // Dropped when no China user centre has registered its interface.
        if (accountDeletionCNInterface != null) {
            accountDeletionCNInterface.continueDeleteAccountProcess(data);
        }
    }

    public void setAccountDeletionCNInterface(CGAccountRemovalCNInterface cnInterface) {
        accountDeletionCNInterface = cnInterface;
    }

    public CGAccountRemovalDetailInfo getAccountRemovalDetailInfo() {
        return accountRemovalDetailInfo;
    }

    /** Reads the deletion record of an account-info reply ("remove_user_global", else "remove_user"). */
    public void setCNAccountRemovalStatus(JSONObject accountInfo) {
        // The global record wins when both are present.
        JSONObject record = accountInfo.optJSONObject("remove_user_global");
        if (record == null) {
            record = accountInfo.optJSONObject("remove_user");
        }
        // No record means code 0, Normal status and no detail.
        removeStatusCode = record == null ? 0 : record.optInt("code");
        // A missing code_general reads as -1. That, like any number outside 0 to 2 (for example
        // 5), falls back to Normal.
        CGAccountRemoveGeneralStatus status = record == null ? null : CGAccountRemoveGeneralStatus.getStatusFromInt(record.optInt("code_general", -1));
        removeStatusCodeGeneral = status == null ? CGAccountRemoveGeneralStatus.Normal : status;
        // The detail is cleared first, so an old deletion's dates never outlive a reply that lacks
        // them.
        accountRemovalDetailInfo = null;
        // Detail is kept only for Removing or Removed.
        if (record != null && removeStatusCodeGeneral != CGAccountRemoveGeneralStatus.Normal) {
            accountRemovalDetailInfo = new CGAccountRemovalDetailInfo();
            accountRemovalDetailInfo.applicationTime = record.optString("application_time");
            accountRemovalDetailInfo.delayTime = record.optInt("delay_time");
        }
    }

    /** After a login: the status is read and the game's removal delegate told. */
    public void setAccountRemovalStatus(JSONObject accountInfo) {
        // The status is read first, so the delegate gets this reply's values.
        setCNAccountRemovalStatus(accountInfo);
        onRemoveAccountCallback(ContextConstantUtils.getUserId(), removeStatusCodeGeneral, removeStatusCode, null);
    }

    public void onRemoveAccountCallback(String userId, CGAccountRemoveGeneralStatus status, int code, CGError error) {
        if (delegate != null) {
            delegate.onRemoveAccountCallback(userId, status, code, error);
        }
    }

    /** The ID must be the one the account verified with, as far as its masked form shows it. */
    public void checkIDCard(String name, String idNumber, RemovalCallBack callBack) {
        AccountRemovalBean bean = new AccountRemovalBean();
        String verifiedId = CGSessionCN.getInstance().getIdCard();
        // idNumber must not be null. A missing verified ID, or one of a different length (for
        // example 18 characters against 15), fails at once.
        if (verifiedId == null || verifiedId.length() != idNumber.length()) {
            bean.error = CGError.createUnKnowError(2409, "证件信息与实名信息不一致");
        } else {
            for (int i = 0; i < idNumber.length() && bean.error == null; i++) {
                char shown = verifiedId.charAt(i);
                // A '*' in the verified ID matches any character, and others compare
                // case-insensitively, so 'x' matches 'X'. The loop stops at the first mismatch.
                if (shown != '*' && Character.toUpperCase(shown) != Character.toUpperCase(idNumber.charAt(i))) {
                    bean.error = CGError.createUnKnowError(2409, "证件信息与实名信息不一致");
                }
            }
        }
        // The callback runs on the caller's thread, before checkIDCard returns.
        callBack.callback(bean);
    }

    public void removeCNAccount(CGBaseRemovalAccountInfo info, RemovalCallBack callBack) {
        Map<String, String> params = sessionParams("remove_account");
        params.put("name", info.getName());
        params.put("id_number", info.getIdNumber());
        params.put("mobile", info.getMobile());
        request(params, callBack);
    }

    public void revokeRemoveAccount(RemovalCallBack callBack) {
        request(sessionParams("revoke_remove_account"), callBack);
    }

    private static Map<String, String> sessionParams(String method) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        params.put("fpid", CGSessionCN.getInstance().getFpid());
        params.put("session_key", ContextConstantUtils.getSessionKey());
        return params;
    }

    /** The reply carries the account's deletion record, which becomes the status. */
    private void request(Map<String, String> params, final RemovalCallBack callBack) {
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // A success reply carries the deletion record, so the status follows it. The
                // delegate is not told here, unlike after a login.
                setCNAccountRemovalStatus(data);
                callBack.callback(new AccountRemovalBean());
            }

            @Override
            public void onError(CGError error) {
                // On failure the stored status stays as it was.
                AccountRemovalBean bean = new AccountRemovalBean();
                bean.error = error;
                callBack.callback(bean);
            }
        });
    }
}
