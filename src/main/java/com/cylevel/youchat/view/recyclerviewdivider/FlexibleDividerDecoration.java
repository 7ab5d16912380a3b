package com.cylevel.youchat.view.recyclerviewdivider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of the given size and colour after each item of a list, inset by the start and
 * end margins, across a vertical list or down a horizontal one. A visibility provider may leave
 * out the line after some positions.
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Decides per adapter position whether the line after that item is drawn.
     */
    public interface VisibilityProvider {
        boolean shouldShowDivider(int position, RecyclerView parent);
    }

    private final Paint paint = new Paint();
    private final int size;
    private final int marginStart;
    private final int marginEnd;
    private final VisibilityProvider visibilityProvider;

    protected FlexibleDividerDecoration(int color, int size, int marginStart, int marginEnd,
                                        VisibilityProvider visibilityProvider) {
        paint.setColor(color);
        this.size = size;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
        this.visibilityProvider = visibilityProvider;
    }

    private boolean isVertical(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    private boolean isShown(int position, RecyclerView parent) {
        return position != RecyclerView.NO_POSITION
                && (visibilityProvider == null || visibilityProvider.shouldShowDivider(position, parent));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!isShown(parent.getChildAdapterPosition(view), parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (isVertical(parent)) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean vertical = isVertical(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isShown(parent.getChildAdapterPosition(child), parent)) {
                continue;
            }
            if (vertical) {
                int top = child.getBottom();
                canvas.drawRect(parent.getPaddingLeft() + marginStart, top,
                        parent.getWidth() - parent.getPaddingRight() - marginEnd, top + size, paint);
            } else {
                int left = child.getRight();
                canvas.drawRect(left, parent.getPaddingTop() + marginStart,
                        left + size, parent.getHeight() - parent.getPaddingBottom() - marginEnd, paint);
            }
        }
    }
}
