/*
 * A compound input view that shows a verification code as up to six separate character cells,
 * while a hidden EditText inside it holds the typed text. init inflates a layout looked up by
 * name, registers this view as the EditText's text watcher and keeps the six cell views. Each text
 * change hides every cell and then reveals one per typed character, in order. Any touch that
 * reaches this layout is taken from its children and used to focus the EditText and raise the soft
 * keyboard. getVerifyCode reads the EditText, clearUi empties it and resets the cells, and
 * setFocus repeats the focus and keyboard steps.
 */
package com.caltanix.sdk.account.cn.viewSelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltanix.sdk.utils.ResourceUtils;

public class VerifyCodeEditerView extends RelativeLayout implements TextWatcher {

    /**
     * Holds the real text; the six cells only mirror it, so getVerifyCode reads from here.
     */
    private EditText innerEditText;
    /**
     * Cells 1 to 6 show the characters at index 0 to 5; a seventh or later character stays in
     * innerEditText but gets no cell.
     */
    private TextView code1 ,code2 ,code3 ,code4 ,code5 ,code6;
    /**
     * Kept so the touch and focus paths can look up the InputMethodManager.
     */
    private Context mContext;
    private LinearLayout verifyCodeLayout;

    public VerifyCodeEditerView(Context context) {
        this(context,null);
    }

    /**
     * Both constructors end in init, so every cell reference is set once construction returns;
     * attrs go only to the superclass.
     */
    public VerifyCodeEditerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the inflated layout's root gets default layout params when it is added
        // to this view below.
        View v = inflater.inflate(context.getResources().getIdentifier("verify_code_editer_layout", "layout", context.getPackageName()), null);
        innerEditText = (EditText) v.findViewById(ResourceUtils.getId(context,"inner_editer_v"));
        // Registering this view routes every edit to onTextChanged, which redraws the cells.
        innerEditText.addTextChangedListener(this);
        verifyCodeLayout = (LinearLayout) v.findViewById(ResourceUtils.getId(context, "verify_code_ly"));
        code1 = (TextView) v.findViewById(ResourceUtils.getId(context,"ver_code_1"));
        code2 = (TextView) v.findViewById(ResourceUtils.getId(context,"ver_code_2"));
        code3 = (TextView) v.findViewById(ResourceUtils.getId(context,"ver_code_3"));
        code4 = (TextView) v.findViewById(ResourceUtils.getId(context,"ver_code_4"));
        code5 = (TextView) v.findViewById(ResourceUtils.getId(context,"ver_code_5"));
        code6 = (TextView) v.findViewById(ResourceUtils.getId(context,"ver_code_6"));

        addView(v);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.e("suiyi" ,"onInterceptTouchEvent");
        Rect rect = new Rect();
        verifyCodeLayout.getHitRect(rect);
        Log.e("suiyi" ,"onInterceptTouchEvent contains");
        // The focusable flags are set before requestFocus so the request can succeed even if the
        // layout made the EditText unfocusable.
        innerEditText.setFocusable(true);
        innerEditText.setFocusableInTouchMode(true);
        innerEditText.requestFocus();
        //获取焦点 光标出现

        InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Flag 0 asks for the keyboard without forcing it; this runs for every intercepted event,
        // not just the first touch.
        inputManager.showSoftInput(innerEditText, 0);
        // Returning true takes the whole gesture from the children, so the cells and the EditText
        // never get touches directly and later events go to onTouchEvent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("suiyi" ,"onTouchEvent ");
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.e("suiyi", "beforeTextChanged s: "+s +"  ;count:"+count);
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.e("suiyi", "s: "+s +"  ;count:"+count);
        // Every change, deletions down to empty text included, goes on to redraw the cells.
        if (s.length() >= 0){
            changeUiWhenTextChange(s);
        }
    }
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Hides all six cells, then shows one per character; INVISIBLE keeps each cell's space, so the
     * row does not shift. For "12", cells 1 and 2 show "1" and "2" and cells 3 to 6 stay hidden.
     */
    private void changeUiWhenTextChange(CharSequence s){
        code1.setVisibility(INVISIBLE);
        code2.setVisibility(INVISIBLE);
        code3.setVisibility(INVISIBLE);
        code4.setVisibility(INVISIBLE);
        code5.setVisibility(INVISIBLE);
        code6.setVisibility(INVISIBLE);
        // Empty text leaves all six cells hidden.
        if (TextUtils.isEmpty(s.toString())){
            return;
        }
        int length = s.length();
        Log.e("suiyi", "s: "+s +"  ;count:"+length);
        // i is the 1-based cell number, hence charAt(i - 1); lengths above 6 fall to default and
        // draw nothing more.
        for (int i = 1 ;i <= length ;i++){
            switch (i){
                case 1:
                    code1.setText(String.valueOf(s.charAt(i - 1)));
                    code1.setVisibility(VISIBLE);
                    break;
                case 2:
                    code2.setText(String.valueOf(s.charAt(i -1)));
                    code2.setVisibility(VISIBLE);
                    break;
                case 3:
                    code3.setText(String.valueOf(s.charAt(i - 1)));
                    code3.setVisibility(VISIBLE);
                    break;
                case 4:
                    code4.setText(String.valueOf(s.charAt(i - 1)));
                    code4.setVisibility(VISIBLE);
                    break;
                case 5:
                    code5.setText(String.valueOf(s.charAt(i - 1)));
                    code5.setVisibility(VISIBLE);
                    break;
                case 6:
                    code6.setText(String.valueOf(s.charAt(i - 1)));
                    code6.setVisibility(VISIBLE);
                    break;
                    default:
                        break;
            }
        }
    }

    /**
     * Returns null, not an empty string, when nothing is typed, so callers must check for null.
     */
    public String getVerifyCode(){
        if (innerEditText != null && !TextUtils.isEmpty(innerEditText.getText()))
            return innerEditText.getText().toString();
        else
            return null;
    }

    /**
     * setText triggers onTextChanged, and the direct call also resets the cells to all hidden.
     */
    public void clearUi(){
        innerEditText.setText("");
        changeUiWhenTextChange("");
    }

    public void setFocus(){
        // Without the inner EditText there is nothing to focus, so the keyboard is not requested
        // either.
        if (innerEditText == null)
            return;
        innerEditText.setFocusable(true);
        innerEditText.setFocusableInTouchMode(true);
        innerEditText.requestFocus();


        InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.showSoftInput(innerEditText, 0);
    }
}
