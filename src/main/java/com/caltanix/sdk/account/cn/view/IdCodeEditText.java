/*
 * A ClearEditText capped at 22 characters whose getIdCode returns the text with every non-word
 * character removed. Before a paste action runs, the cursor moves to the start, so pasted text is
 * inserted ahead of what is already typed. It also declares an inner TextWatcher that records
 * lengths and positions around each change.
 */
package com.caltanix.sdk.account.cn.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class IdCodeEditText extends ClearEditText {
    private static final int ID_SELECT_ALL = android.R.id.selectAll;
    private static final int ID_CUT = android.R.id.cut;
    private static final int ID_COPY = android.R.id.copy;
    private static final int ID_PASTE = android.R.id.paste;
    private static final int ID_PASTE_AS_PLAIN_TEXT = android.R.id.pasteAsPlainText;
    private static final int ID_SELECTION_MODE = android.R.id.selectTextMode;
    /**
     * The first filter returns source unchanged, so it accepts every input; LengthFilter(22) caps
     * the total length. Applied through setFilters, these replace any filters set earlier,
     * including a maxLength from XML.
     */
    private InputFilter[] mInputFilters_IdCode = new InputFilter[]{
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return source;
                }
            },
            new InputFilter.LengthFilter(22)
    };

    public IdCodeEditText(Context context) {
        super(context);
        init();
    }

    public IdCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IdCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFilters(mInputFilters_IdCode);
    }

    public String getIdCode() {
        // In Java, \w matches only ASCII letters, digits and underscore, so "12 34-5x" becomes
        // "12345x".
        return getText().toString().replaceAll("[^\\w]", "");
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case ID_PASTE:
            case ID_PASTE_AS_PLAIN_TEXT:
                setSelection(0);
                break;

        }
        return super.onTextContextMenuItem(id);
    }

    class IdTextWatcher implements TextWatcher {
        /**
         * Fields are updated only while flag is true. start and after come from beforeTextChanged;
         * before comes from onTextChanged.
         */
        int beforeLen = 0;
        int afterLen = 0;
        int start = 0;
        int after = 0;
        int before = 0;
        boolean flag = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (flag) {
                // Counts only word characters, using the same rule as getIdCode; for example,
                // "ab-12" gives 4.
                beforeLen = (s.toString().replaceAll("[^\\w]", ""))
                        .length();
                this.start = start;
                this.after = after;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (flag) {
                this.before = before;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
