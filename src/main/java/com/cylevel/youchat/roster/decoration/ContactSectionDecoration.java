package com.cylevel.youchat.roster.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.DeviceUtils;

/**
 * Writes each section's title (a letter, or the star of the favourites) in a column left of the
 * contact rows, beside the first row of the section. The roster lists favourites first, then
 * online contacts, then the rest, each by name, so a section starts where the title or the online
 * state changes.
 */
public class ContactSectionDecoration extends RecyclerView.ItemDecoration {
    private static final float COLUMN_WIDTH_DP = 40.0F;
    private final SectionTitleProvider titleProvider;
    private final OnlineStatusProvider onlineProvider;
    private Paint textPaint;

    public ContactSectionDecoration(SectionTitleProvider titleProvider, OnlineStatusProvider onlineProvider) {
        this.titleProvider = titleProvider;
        this.onlineProvider = onlineProvider;
    }

    private boolean startsSection(int position, String title) {
        if (position == 0) return true;

        return !title.equals(titleProvider.getSectionTitle(position - 1))
                || onlineProvider.isContactOnline(position) != onlineProvider.isContactOnline(position - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Rows without a title (headers, the footer) keep the full width.
        if (position != RecyclerView.NO_POSITION && !TextUtils.isEmpty(titleProvider.getSectionTitle(position))) {
            outRect.left = (int) DeviceUtils.dpToPx(COLUMN_WIDTH_DP);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(DeviceUtils.dpToPx(20.0F));
            textPaint.setColor(ContextCompat.getColor(parent.getContext(), R.color.colorPrimary));
        }

        float x = DeviceUtils.dpToPx(COLUMN_WIDTH_DP / 2);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;

            String title = titleProvider.getSectionTitle(position);
            if (TextUtils.isEmpty(title) || !startsSection(position, title)) continue;

            float y = child.getTop() + child.getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(title, x, y, textPaint);
        }
    }

    public interface SectionTitleProvider {
        /**
         * The title of the row at this adapter position, or an empty string for rows without one.
         */
        String getSectionTitle(int position);
    }

    public interface OnlineStatusProvider {
        boolean isContactOnline(int position);
    }
}
