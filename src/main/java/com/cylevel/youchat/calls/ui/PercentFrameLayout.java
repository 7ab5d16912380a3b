/*
 * Measures itself to the full size its parent allows, and gives every visible child a box that is
 * widthPercent by heightPercent of that size, offset by xPercent and yPercent. Children are
 * measured AT_MOST that box and laid out centred inside it.
 */
package com.cylevel.youchat.calls.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout that positions its children as a percentage of the layout size
 */

public class PercentFrameLayout extends ViewGroup {

    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * New values take effect on the next measure and layout pass.
     */
    public void setPercentages(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    public int getHeightPercent() {
        return heightPercent;
    }

    public int getWidthPercent() {
        return widthPercent;
    }

    public int getXPercent() {
        return xPercent;
    }

    public int getYPercent() {
        return yPercent;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentLeft = 0;
        int parentTop = 0;
        int parentWidth = r-l;
        int parentHeight = b-t;
        // Integer math truncates: with parentWidth 1080 and widthPercent 30, the box is 324 wide.
        int subViewWidth = parentWidth * widthPercent / 100;
        int subViewHeight = parentHeight * heightPercent / 100;

        // Child coordinates are relative to this layout, hence the zero parentLeft and parentTop.
        // For example, xPercent 70 on a width of 1080 gives xMod 756.
        int xMod = parentLeft + parentWidth * xPercent / 100;
        int yMod = parentTop + parentHeight * yPercent / 100;

        for(int i=0; i<getChildCount(); i++) {
            View childView = getChildAt(i);
            if(childView.getVisibility() != GONE) {
                int width = childView.getMeasuredWidth();
                int height = childView.getMeasuredHeight();

                // Centring example: a 200-wide child in a 324-wide box at xMod 756 gets mLeft 62 +
                // 756 = 818. A child wider than its box would start before the box.
                int mLeft = (subViewWidth - width) / 2 + xMod;
                int mTop = (subViewHeight - height) /2 + yMod;

                childView.layout(mLeft, mTop, mLeft+width, mTop + height);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for AT_MOST and EXACTLY, so the layout fills the
        // space the parent offers, and falls back to Integer.MAX_VALUE only when the spec is
        // unspecified.
        int maxSize = Integer.MAX_VALUE;
        int width = ViewGroup.getDefaultSize(maxSize, widthMeasureSpec);
        int height = ViewGroup.getDefaultSize(maxSize, heightMeasureSpec);

        this.setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        int subViewWidth = width * widthPercent / 100;
        int subViewHeight = height * heightPercent / 100;

        int childWidthMeasureSpec;
        int childHeightMeasureSpec;

        // AT_MOST lets a child be smaller than its box, and onLayout then centres it.
        childWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(subViewWidth, MeasureSpec.AT_MOST);
        childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(subViewHeight, MeasureSpec.AT_MOST);

        for(int i=0; i<getChildCount(); i++) {
            View childView = getChildAt(i);
            if(childView.getVisibility() != GONE) {
                childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
