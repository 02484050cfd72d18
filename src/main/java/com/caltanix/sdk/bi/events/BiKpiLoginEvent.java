package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KPI event of a login: the logged-in user with the BI session it opened.
 */
public class BiKpiLoginEvent {

    public void trace() {
        JSONObject properties = new JSONObject();
        try {
            // A null session id leaves the key out, since JSONObject.put with a null value removes
            // the key.
            properties.put("bi_session_id", CGSDKBiSession.getSessionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reported under the self-attribution event type's tag and key.
        CGBi.getInstance().sdkInnerEventReport("kpi_login", BiSingleEventName.self_attribution_event, properties.toString());
    }
}
