// Stand-in for the Douyin open SDK's authorization messages (the Douyin app and its SDK are not
// rebuilt here). A response travels to the caller's entry activity as intent extras.
package com.bytedance.sdk.open.aweme.authorize.model;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

public class Authorization {

    /** The type of an authorization request and of its response. */
    public static final int TYPE = 2;

    public static class Request extends BaseReq {
        public String scope;
        public String state;
        public String callerLocalEntry;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Response extends BaseResp {
        public String authCode;
        public String state;
        public String grantedPermissions;

        @Override
        public int getType() {
            return TYPE;
        }

        /** The intent that carries this response to the caller's entry activity. */
        public Intent toIntent(Intent intent) {
            return intent.putExtra("douyin_resp_type", TYPE).putExtra("douyin_error_code", errorCode)
                    .putExtra("douyin_error_msg", errorMsg).putExtra("douyin_auth_code", authCode)
                    .putExtra("douyin_state", state).putExtra("douyin_granted_permissions", grantedPermissions);
        }

        /** The response an intent carries, or null when it carries none. */
        public static Response fromIntent(Intent intent) {
            if (intent == null || intent.getIntExtra("douyin_resp_type", 0) != TYPE) {
                return null;
            }
            Response response = new Response();
            response.errorCode = intent.getIntExtra("douyin_error_code", 0);
            response.errorMsg = intent.getStringExtra("douyin_error_msg");
            response.authCode = intent.getStringExtra("douyin_auth_code");
            response.state = intent.getStringExtra("douyin_state");
            response.grantedPermissions = intent.getStringExtra("douyin_granted_permissions");
            return response;
        }
    }
}
