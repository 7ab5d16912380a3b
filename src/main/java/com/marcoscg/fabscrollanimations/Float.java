/*
 * CoordinatorLayout behavior that slides a floating action button below its parent's bottom edge
 * as the content scrolls forward vertically and slides it back on reverse scrolls. It uses linear
 * 150 ms translation animations.
 */
package com.marcoscg.fabscrollanimations;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * {@link android.support.design.widget.FloatingActionButton.Behavior} that makes FAB hide/show based on scroll behaviour.
 */
public class Float extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior from a
     * layout file.
     */
    public Float(Context context, AttributeSet attrs) {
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

        // The slide distance is the height plus the bottom margin. For example, a 56 px button
        // with a 16 px margin moves 72 px down, fully past the edge it sat above. The cast
        // requires the button to be a direct child of a CoordinatorLayout.
        if (dyConsumed > 0) {
            int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate().translationY(child.getHeight() + bottomMargin)
                    .setInterpolator(new LinearInterpolator()).setDuration(150);

        } else if (dyConsumed < 0) {
            // Translating back to 0 returns the button to its laid-out position, whatever distance
            // it had moved.
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).setDuration(150);
        }
    }
}
