/*
 * Checks an ID-card string against a regex supplied at runtime by the CGAccountCN singleton.
 */
package com.caltanix.sdk.account.cn.Utils;

import android.text.TextUtils;

import com.caltanix.sdk.account.cn.CGAccountCN;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdCardUtil {
    public static boolean isIdcard(final String idcard) {
        String regularExpression = CGAccountCN.getInstance().getIdcardPattern();
        if (TextUtils.isEmpty(regularExpression))
            return false;
        else {
            if (TextUtils.isEmpty(idcard))
                return false;
            // Returns false for an empty pattern or input. matches() requires the whole string to
            // fit the pattern, and the pattern is compiled again on every call.
            Pattern pattern = Pattern.compile(regularExpression);
            Matcher m = pattern.matcher(idcard);
            return m.matches();
        }
    }

}
