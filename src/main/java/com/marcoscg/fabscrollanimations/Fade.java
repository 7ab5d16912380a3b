/*
 * CoordinatorLayout behavior that fades a floating action button out as the content scrolls
 * forward vertically and fades it back in on reverse scrolls, without changing its visibility.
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
public class Fade extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior from a
     * layout file.
     */
    public Fade(Context context, AttributeSet attrs) {
        super();
    }

    /**
     * Only purely vertical nested scrolls reach onNestedScroll.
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

        // Each scroll event starts a 200 ms alpha animation toward 0 or 1. The button stays
        // visible and in the layout at alpha 0, and a dy of 0 leaves it as it is.
        if (dyConsumed > 0) {
            child.animate().alpha(0).setDuration(200);
        } else if (dyConsumed < 0) {
            child.animate().alpha(1).setDuration(200);
        }
    }
}
