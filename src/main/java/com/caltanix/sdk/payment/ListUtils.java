package com.caltanix.sdk.payment;

import android.text.TextUtils;

import java.util.List;

public class ListUtils {

    /** Drops the null and empty entries from the list; a null list is left as it is. */
    public static void removeEmptyStrings(List<String> list) {
        if (list != null) {
            // Changes the list in place; an unmodifiable list throws.
            list.removeIf(TextUtils::isEmpty);
        }
    }
}
