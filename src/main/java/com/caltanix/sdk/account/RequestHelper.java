package com.caltanix.sdk.account;

import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.cn.CGMobileLoginCN;
import com.caltanix.sdk.internal.NetworkExtendedParameters;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a passport call: the signed form goes to the URL for its "method", and the reply's "data"
 * or its error code comes back to the listener. It adds what the callers leave out: the game id,
 * and for a guest login the guest id stored under "guid".
 */
public class RequestHelper {

    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(CGError error);
    }

    public static void request(Map<String, String> params, OnRequestListener listener) {
        request(params, false, listener);
    }

    /** isSessionCheck is true for check_session; it is sent the same way as any other call. */
    public static void request(Map<String, String> params, boolean isSessionCheck, OnRequestListener listener) {
        // An empty or missing game_id is filled in, and one the caller set is kept. params is
        // changed in place, so it must be mutable.
        if (TextUtils.isEmpty(params.get("game_id"))) {
            params.put("game_id", ContextConstantUtils.getGameId());
        }
        String method = params.get("method");
        // Only the guest login gets a guid, and only when the caller has not put the key, even
        // with a null value.
        if (CGAccountType.Express.getApi().equals(method) && !params.containsKey("guid")) {
            params.put("guid", DeviceUtils.retrieveOrCreateGuid(ContextConstantUtils.getActiveContext()));
        }
        // The URL depends on the method, so methods on the balancer list go to its domain.
        CGMobileLoginCN.request(params, CGAccountUrlManager.getAccountPassportClientUrl(method), listener);
    }

    /** Sent with every account call: the module it comes from. */
    public static NetworkExtendedParameters getNetworkExtendedParameters() {
        NetworkExtendedParameters parameters = new NetworkExtendedParameters();
        parameters.moduleName = CGNormalReportLog.ACCOUNT_MODULE;
        return parameters;
    }
}
