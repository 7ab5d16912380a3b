package com.cylevel.youchat.view.imageseditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Shows the image through one colour filter at a time (FilterFragment's list: original, grayscale,
 * sepia, brightness, contrast, saturation), each with its own level from 0 to its maximum.
 */
public class FilterEditView extends View {

    static final int FILTER_NONE = 0;
    static final int FILTER_GRAYSCALE = 1;
    static final int FILTER_SEPIA = 2;
    static final int FILTER_BRIGHTNESS = 3;
    static final int FILTER_CONTRAST = 4;
    static final int FILTER_SATURATION = 5;

    private static final int MAX_LEVEL = 100;

    private final Bitmap source;
    private final int[] levels = {0, MAX_LEVEL, MAX_LEVEL, 50, 50, 50};
    private int activeFilter = FILTER_NONE;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();

    public FilterEditView(Context context, Bitmap source, int style) {
        super(context);
        this.source = source;
    }

    public void init() {
        applyFilter();
    }

    public void release() {
        paint.setColorFilter(null);
    }

    public void setActiveFilter(int filter) {
        activeFilter = filter;
        applyFilter();
    }

    public int getFilterLevel(int filter) {
        return levels[filter];
    }

    public int getFilterMaxLevel(int filter) {
        return filter == FILTER_NONE ? 0 : MAX_LEVEL;
    }

    public void setFilterLevel(int level) {
        levels[activeFilter] = level;
        applyFilter();
    }

    /**
     * The image with the filter applied, at its own size.
     */
    public Bitmap getBitmap() {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    ColorMatrix colorMatrix() {
        float level = levels[activeFilter] / (float) MAX_LEVEL;
        ColorMatrix matrix = new ColorMatrix();
        switch (activeFilter) {
            case FILTER_GRAYSCALE:
                matrix.setSaturation(1 - level);
                break;
            case FILTER_SEPIA:
                ColorMatrix gray = new ColorMatrix();
                gray.setSaturation(0);
                ColorMatrix tint = new ColorMatrix();
                tint.setScale(1f, 1f - 0.15f * level, 1f - 0.35f * level, 1f);
                matrix.setConcat(tint, gray);
                break;
            case FILTER_BRIGHTNESS:
                float shift = (level - 0.5f) * 255;
                matrix.set(new float[]{1, 0, 0, 0, shift, 0, 1, 0, 0, shift, 0, 0, 1, 0, shift, 0, 0, 0, 1, 0});
                break;
            case FILTER_CONTRAST:
                float scale = level * 2;
                float offset = 128 * (1 - scale);
                matrix.set(new float[]{scale, 0, 0, 0, offset, 0, scale, 0, 0, offset, 0, 0, scale, 0, offset, 0, 0, 0, 1, 0});
                break;
            case FILTER_SATURATION:
                matrix.setSaturation(level * 2);
                break;
            default:
                break;
        }
        return matrix;
    }

    private void applyFilter() {
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (source == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) source.getWidth(), getHeight() / (float) source.getHeight());
        float w = source.getWidth() * scale;
        float h = source.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(source, null, imageRect, paint);
    }
}
