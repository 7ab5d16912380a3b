/*
 * Turns RecyclerView touch gestures into MoveSwipeListener calls. ItemTouchHelper asks
 * getMovementFlags which directions apply, then reports drags through onMove and finished swipes
 * through onSwiped, and each is forwarded with adapter positions. Grids can be dragged in four
 * directions but not swiped, while other layouts drag vertically and swipe horizontally. During a
 * swipe, onChildDraw fades the row in step with how far it has moved.
 */
package com.cylevel.youchat.serviceslinks.adapter.touch;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SwipeTouchCallback extends ItemTouchHelper.Callback {
    private final MoveSwipeListener listener;

    public SwipeTouchCallback(MoveSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                 RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags;

        // Any layout manager other than a grid gets vertical drag and start/end swipe.
        if (!(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {

            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;

        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            // Zero swipe flags turn swiping off for grids, so onSwiped is not reached there.
            swipeFlags = 0;
        }

        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning false rejects a drop onto a row of another view type, so rows only swap with
        // rows of their own type.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        final int fromPos = source.getAdapterPosition();
        final int toPos = target.getAdapterPosition();

        // Returns true whatever the listener reports, which tells ItemTouchHelper that the move
        // took place.
        listener.onItemMove(fromPos, toPos);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c,
                           RecyclerView recyclerView,
                           RecyclerView.ViewHolder viewHolder,
                           float dX,
                           float dY,
                           int actionState,
                           boolean isCurrentlyActive) {
        // Fade the item out while it is swiped sideways
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // For a 400 px wide row with dX = -100, alpha is 1 - 100/400 = 0.75, and it reaches 0
            // at a full width. Translation is set by hand because this branch skips the default
            // drawing.
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags and idle states use the default ItemTouchHelper drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
