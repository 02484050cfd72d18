/*
 * An EditText that shows a 25dp clear icon at its end while it is focused and non-empty, and
 * empties itself when the icon is tapped. It registers itself as its own touch, focus and text
 * listener through super. It overrides the public setters so that listeners set by callers are
 * stored and run after its own handling instead of replacing it. On touch down and up the icon
 * swaps between the pressed and normal drawables.
 */
package com.caltanix.sdk.account.cn.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.caltanix.sdk.utils.DensityUtil;
import com.caltanix.sdk.utils.ResourceUtils;

public class ClearEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    private Drawable pressed;
    private Drawable normal;
    private Drawable mClearTextIcon;
    private OnFocusChangeListener mOnFocusChangeListener;
    private OnTouchListener mOnTouchListener;


    public ClearEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        normal = ContextCompat.getDrawable(context, ResourceUtils.getDrawableId(context, "common_btn_delete_normal"));
        pressed = ContextCompat.getDrawable(context, ResourceUtils.getDrawableId(context, "common_btn_delete_pressed"));
        mClearTextIcon = DrawableCompat.wrap(normal);
        // setCompoundDrawables uses each drawable's bounds as given, so bounds must be set before
        // the icon is shown.
        mClearTextIcon.setBounds(0, 0, DensityUtil.dip2px(context, 25), DensityUtil.dip2px(context, 25));
        setClearIconVisible(false);
        // Goes through super because this class's own setters only store the listener and would
        // not attach it.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
        setClickable(true);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.mOnFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        // Touches on the clear icon are consumed here and not passed on
        if (mClearTextIcon.isVisible() && x > getWidth() - getPaddingEnd() - mClearTextIcon.getIntrinsicWidth()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release the normal drawable is restored and the text is cleared. While the
                // field is focused, the onTextChanged call that follows setText("") sees length 0
                // and hides the icon again.
                mClearTextIcon = DrawableCompat.wrap(normal);
                mClearTextIcon.setBounds(0, 0, DensityUtil.dip2px(getContext(), 25), DensityUtil.dip2px(getContext(), 25));
                setClearIconVisible(true);
                setError(null);
                setText("");
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mClearTextIcon = DrawableCompat.wrap(pressed);
                mClearTextIcon.setBounds(0, 0, DensityUtil.dip2px(getContext(), 25), DensityUtil.dip2px(getContext(), 25));
                setClearIconVisible(true);
            }
            // Move and cancel events on the icon are also consumed, without any change.
            return true;
        }

        // Other touches go to the caller's listener; returning false lets EditText handle them
        // normally.
        if (mOnTouchListener != null && mOnTouchListener.onTouch(v, event)) {
            return true;
        }

        return false;
    }

    @Override
    final public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a focused field shows the icon, so text set in code on an unfocused field leaves it
        // hidden.
        if (isFocused()) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Keeps the left, top and bottom drawables and replaces only the right slot.
     */
    private void setClearIconVisible(boolean visible) {
        mClearTextIcon.setVisible(visible, false);
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1],
                visible ? mClearTextIcon : null, compoundDrawables[3]);
    }


}
