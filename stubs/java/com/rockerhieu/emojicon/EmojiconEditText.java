/*
 * Stand-in for com.rockerhieu.emojicon.EmojiconEditText (emojicon; the app was built against a
 * variant of the library that Maven Central doesn't serve). The text field of an emoji panel: it
 * keeps track of whether the soft keyboard is open and tells a listener when the back key closes
 * it, so the panel can take or give back the keyboard's place. Emoji show as the system draws
 * them.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

    /** Whether gaining focus opens the soft keyboard. */
    public boolean showKeyboardOnFocus = true;
    /** Whether the soft keyboard is open for this field. */
    public boolean keyboardOpen;
    /** Whether closing the keyboard with the back key is reported to the listener. */
    public boolean notifyKeyboardClose = true;

    private OnKeyboardCloseListener onKeyboardCloseListener;

    public interface OnKeyboardCloseListener {
        void onKeyboardClose();
    }

    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Emoji are always drawn by the system here, so there is nothing to switch.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
    }

    public void setOnKeyboardClose(OnKeyboardCloseListener listener) {
        onKeyboardCloseListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && showKeyboardOnFocus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
                keyboardOpen = true;
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardOpen) {
            keyboardOpen = false;
            if (notifyKeyboardClose && onKeyboardCloseListener != null) {
                onKeyboardCloseListener.onKeyboardClose();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
