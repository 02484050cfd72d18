/*
 * Holds one authorization result taken from a map of raw fields. The constructor copies
 * resultStatus, result and memo, then splits result on '&' into key=value pairs and keeps only
 * result_code and auth_code.
 */
package com.caltanix.sdk.social.alipay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result of an Alipay authorization: resultStatus and memo, and from the result string its
 * result_code and auth_code.
 */
public class AuthResult {

    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;

    /**
     * A null map leaves every field null, so each getter returns null.
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        if (TextUtils.isEmpty(result)) {
            return;
        }
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            // indexOf finds the first '=', so a value may itself contain '=': "a=b=c" gives key a
            // and value "b=c".
            String value = pair.substring(eq + 1);
            // With removeBrackets, auth_code="xy" yields xy; without it the quotes stay, and a
            // lone quote character is too short to strip.
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // When a key repeats, the last pair wins.
            if (key.equals("result_code")) {
                resultCode = value;
            } else if (key.equals("auth_code")) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
