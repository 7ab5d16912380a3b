/*
 * While attached, listens to the first AppBarLayout among its CoordinatorLayout siblings and
 * records whether the bar's offset is zero. That flag feeds canChildScrollUp, which
 * SwipeRefreshLayout checks before it starts a pull.
 */
package com.cylevel.youchat.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pull-to-refresh layout for the screens whose list sits in a CoordinatorLayout under a
 * collapsing app bar: the pull only starts while the app bar is fully expanded, so pulling down
 * first expands the bar.
 */
public class CoordinatorSwipeLayout extends SwipeRefreshLayout implements AppBarLayout.OnOffsetChangedListener {

    private AppBarLayout appBarLayout;
    /**
     * Starts true, so with no app bar sibling the layout behaves like a plain SwipeRefreshLayout.
     */
    private boolean appBarExpanded = true;

    public CoordinatorSwipeLayout(Context context) {
        super(context);
    }

    public CoordinatorSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a direct CoordinatorLayout parent is searched.
        ViewGroup parent = getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null;
        if (parent instanceof CoordinatorLayout) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof AppBarLayout) {
                    appBarLayout = (AppBarLayout) child;
                    appBarLayout.addOnOffsetChangedListener(this);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (appBarLayout != null) {
            // Unregistering on detach stops the app bar from holding on to this view; the next
            // attach registers again.
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is 0 when the bar is fully expanded and negative as it collapses, so −120
        // means 120 px scrolled away.
        appBarExpanded = verticalOffset == 0;
    }

    @Override
    public boolean canChildScrollUp() {
        // Saying the child can still scroll up stops the refresh gesture from starting, leaving
        // the drag to the scrolling content and app bar.
        return !appBarExpanded || super.canChildScrollUp();
    }
}
