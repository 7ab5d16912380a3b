/*
 * Measures the soft keyboard with an invisible popup. The popup is zero wide and full height and
 * uses resize mode, so its visible window frame shrinks when the keyboard opens. On every global
 * layout the height is recomputed and passed to the listener. close detaches the listener before
 * dismissing, so no further reports are delivered.
 */
package com.cylevel.youchat.keyboard.view;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cylevel.youchat.R;

public class KeyboardPopup extends PopupWindow {

    /**
     * Last nonzero height measured in each orientation; a zero reading is reported but leaves both
     * values unchanged.
     */
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;

    private KeyboardHeightListener listener;

    private View contentView;
    private Activity activity;
    private View anchorView;

    public KeyboardPopup(final Activity activity) {
        super(activity);

        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popupwindow, null, false);

        setContentView(contentView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        anchorView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup from covering content, while its full height still follows
        // the resizable area.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Recomputing on each layout pass picks up the keyboard opening, closing or
                // changing size.
                if (contentView != null)
                    updateKeyboardHeight();
            }
        });
    }

    private void notifyListener(int height, int orientation) {
        if (listener != null)
            listener.onKeyboardSizeChanged(height, orientation);
    }


    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }


    private void updateKeyboardHeight() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);

        int orientation = getOrientation();
        int screenHeight = size.y;
        int usableHeight = rect.bottom;
        // Example: a 1920-pixel display with the visible frame ending at 1100 gives 820, which is
        // stored as the portrait height in portrait. A frame reaching the display bottom gives 0.
        int keyboardHeight = screenHeight - usableHeight;

        if (keyboardHeight == 0) {
            notifyListener(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitKeyboardHeight = keyboardHeight;
            notifyListener(portraitKeyboardHeight, orientation);
        } else {
            landscapeKeyboardHeight = keyboardHeight;
            notifyListener(landscapeKeyboardHeight, orientation);
        }
    }

    public void close() {
        this.listener = null;
        dismiss();
    }

    public void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Shows the popup only when it is not already showing and only after the content view is
        // attached to a window, since showAtLocation needs that window's token.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            // Color 0 is fully transparent, so the popup paints nothing.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
