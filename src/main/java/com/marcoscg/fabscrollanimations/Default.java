/*
 * CoordinatorLayout behavior that hides a floating action button while the content scrolls forward
 * vertically and shows it again when the content scrolls back. It reacts only to vertical nested
 * scrolls and switches the button on its current visibility.
 */
package com.marcoscg.fabscrollanimations;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * {@link android.support.design.widget.FloatingActionButton.Behavior} that makes FAB hide/show based on scroll behaviour.
 */
public class Default extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior when it is
     * named in a layout file.
     */
    public Default(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * The equality test accepts only a purely vertical scroll, so a value with the horizontal axis
     * bit also set is rejected.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       FloatingActionButton child,
                                       View directTargetChild,
                                       View target,
                                       int nestedScrollAxes) {
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Checking visibility first means a positive dy hides only a visible button, and a
        // negative dy shows only a GONE one.
        if (child.getVisibility() == View.VISIBLE && dyConsumed > 0) {
            child.hide();
        } else if (child.getVisibility() == View.GONE && dyConsumed < 0) {
            child.show();
        }
    }
}
