/*
 * Decorates the files list with day labels and dividers, reading item dates from the FilesAdapter.
 * getItemOffsets reserves room: 14dp above the first item and 48dp below any item whose next item
 * falls on another day. onDraw fills those gaps with gray rounded labels: the first visible item's
 * date at the top, and the next day's date at each day change. Every other item gets a divider
 * underneath. Both methods compare adjacent items with DateUtil.isSameDay, so they agree on where
 * the gaps are.
 */
package com.cylevel.youchat.chat.files.presentation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.util.DateUtil;
import com.cylevel.youchat.view.imageseditor.DensityUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute whose drawable serves as the divider; its intrinsic height sets the divider
     * thickness.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * Reused for every child and filled by getDecoratedBoundsWithMargins, so drawing allocates no
     * Rect per child.
     */
    private final Rect bounds = new Rect();
    private Paint textPaint;
    private Paint backgroundPaint;
    private Drawable divider;

    public DateHeaderDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DensityUtils.dpToPx(14));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(Color.GRAY);
        backgroundPaint.setTextSize(DensityUtils.dpToPx(14));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        c.save();
        // Dividers start 56dp from the left edge; under the last adapter item they start at 0
        // instead.
        int left = DensityUtils.dpToPx(56);
        int right = parent.getWidth();

        int childCount = parent.getChildCount();

        RecyclerView.Adapter adapter = parent.getAdapter();
        // Stays an empty list when the adapter is not a FilesAdapter.
        List<FileAttachment> items = new ArrayList<>(childCount);
        if (adapter instanceof FilesFragment.FilesAdapter) {
            items = ((FilesFragment.FilesAdapter) adapter).getItems();
        }
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);

            // Children with no adapter position, such as views being removed, are skipped.
            if (position == -1) {
                continue;
            }

            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding the translation keeps the divider attached to a child that is moving in an
            // animation.
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            int top = bottom - divider.getIntrinsicHeight();

            // The first visible child gets a label at fixed offsets from the top of the list (6dp
            // to 24dp, text baseline at 20dp). It shows that child's date even when the child is
            // not the first item in the list.
            if (i == 0) {
                String date = dateFormat.format(items.get(position).getDate());
                float width = textPaint.measureText(date);
                float offset = (parent.getWidth() - width) / 2f;
                RectF dateRect = new RectF(offset - DensityUtils.dpToPx(8), DensityUtils.dpToPx(6), offset + width + DensityUtils.dpToPx(8), DensityUtils.dpToPx(24));
                c.drawRoundRect(dateRect, DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), backgroundPaint);
                c.drawText(date, offset, DensityUtils.dpToPx(20), textPaint);
            }

            boolean drawLine = true;
            // At a day change, the next day's label is centered on this child's bottom edge: its
            // box runs from bottom minus 10dp to bottom plus 8dp, with the baseline at bottom plus
            // 4dp. No divider is drawn there. The label sits in the 48dp gap that getItemOffsets
            // reserved.
            if (position < items.size() - 1) {
                Date currentDate = items.get(position).getDate();
                Date nextDate = items.get(position + 1).getDate();
                if (!DateUtil.isSameDay(currentDate, nextDate)) {
                    String date = dateFormat.format(nextDate);
                    float width = textPaint.measureText(date);
                    float offset = (right - width) / 2f;
                    RectF dateRect = new RectF(offset - DensityUtils.dpToPx(8), bounds.bottom - DensityUtils.dpToPx(10), offset + width + DensityUtils.dpToPx(8), bounds.bottom + DensityUtils.dpToPx(8));
                    c.drawRoundRect(dateRect, DensityUtils.dpToPx(8), DensityUtils.dpToPx(8), backgroundPaint);
                    c.drawText(date, offset, bounds.bottom + DensityUtils.dpToPx(4), textPaint);
                    drawLine = false;
                }
            }
            // The last item in the adapter gets a full-width divider.
            if (position == adapter.getItemCount() - 1) {
                left = 0;
            }

            if (drawLine) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        List<FileAttachment> items = new ArrayList<>(childCount);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter instanceof FilesFragment.FilesAdapter) {
            items = ((FilesFragment.FilesAdapter) adapter).getItems();
        }
        int pos = parent.getChildAdapterPosition(view);
        // Views without an adapter position get no offsets.
        if (pos == -1) {
            return;
        }
        if (pos == 0) {
            outRect.top = DensityUtils.dpToPx(14);
        }
        // Example: if item 3 is dated Monday and item 4 Tuesday, item 3 gets a 48dp bottom offset;
        // the last item never does, since it has no successor.
        if (pos < items.size() - 1) {
            Date currentDate = items.get(pos).getDate();
            Date nextDate = items.get(pos + 1).getDate();
            if (!DateUtil.isSameDay(currentDate, nextDate)) {
                outRect.bottom = DensityUtils.dpToPx(48);
            }
        }
    }
}
