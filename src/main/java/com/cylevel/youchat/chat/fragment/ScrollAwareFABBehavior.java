/*
 * Keeps the default FloatingActionButton behavior but returns false from getInsetDodgeRect. The
 * base class still fills rect, yet the result tells CoordinatorLayout to use no dodge rect for the
 * button.
 */
package com.cylevel.youchat.chat.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * FloatingActionButton behavior that reports no inset dodge rect.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareFABBehavior() {
        super();
    }

    /**
     * Used when the behavior is named in a layout file.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean getInsetDodgeRect(CoordinatorLayout parent, FloatingActionButton child, Rect rect) {
        super.getInsetDodgeRect(parent, child, rect);
        return false;
    }
}
