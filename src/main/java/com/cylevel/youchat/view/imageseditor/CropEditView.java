/*
 * Holds the current bitmap and a stack of earlier ones. layoutImage fits the bitmap into the view
 * as imageRect and, when the frame is empty, puts cropRect over the whole image. Both onDraw and
 * frameInImage call it, so on a crop the frame in view coordinates is converted to bitmap pixels.
 * applyCrop and rotate both go through push, which saves the old bitmap, clears the frame and
 * tells the listener; undo pops the old bitmap back. init sets the paints' colours and stroke
 * width, which they otherwise lack.
 */
package com.cylevel.youchat.view.imageseditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Shows the image with a crop frame the user drags by its corners. A crop or a rotation makes a
 * new bitmap and keeps the previous one, so undo steps back; the listener hears when the undo list
 * becomes empty or not.
 */
public class CropEditView extends View {

    public interface MenuItemsListener {
        void onListStateChanged(boolean listEmpty);
    }

    private Bitmap bitmap;
    /**
     * The newest earlier bitmap is at the head; push and pop both work on that end.
     */
    private final Deque<Bitmap> history = new ArrayDeque<>();
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private MenuItemsListener listener;
    /**
     * In crop mode the frame is drawn and touches move it; otherwise the view only shows the
     * image.
     */
    private boolean cropMode = true;
    /**
     * The dragged corner: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, −1 none.
     */
    private int dragCorner = -1;

    public CropEditView(Context context, Bitmap bitmap, int style) {
        super(context);
        this.bitmap = bitmap;
    }

    public void init() {
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(DensityUtils.dpToPx(2));
        shadePaint.setColor(0x99000000);
        // An empty frame makes layoutImage cover the whole image on the next layout.
        cropRect.setEmpty();
    }

    public void release() {
        history.clear();
    }

    public void setMenuItemsListener(MenuItemsListener listener) {
        this.listener = listener;
    }

    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
        invalidate();
    }

    /**
     * Crops to the frame, or to the given rectangle in image pixels when one is passed.
     */
    public void applyCrop(Rect area) {
        if (bitmap == null) {
            return;
        }
        Rect crop = area != null ? area : frameInImage();
        // Crops with no area, or the same size as the whole image, are skipped, so they add no
        // undo step.
        if (crop.width() <= 0 || crop.height() <= 0
                || (crop.width() == bitmap.getWidth() && crop.height() == bitmap.getHeight())) {
            return;
        }
        push(Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height()));
    }

    /**
     * Turns the image a quarter turn clockwise.
     */
    public void rotate() {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // A quarter turn swaps width and height; createBitmap sizes the result to the turned
        // bounds, so 400×300 becomes 300×400.
        matrix.postRotate(90);
        push(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public void undo() {
        if (history.isEmpty()) {
            return;
        }
        bitmap = history.pop();
        // The frame belonged to the newer image's layout, so it is cleared and covers the restored
        // image on the next layout.
        cropRect.setEmpty();
        notifyList();
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void push(Bitmap next) {
        // The old bitmap is kept for undo before it is replaced.
        history.push(bitmap);
        bitmap = next;
        cropRect.setEmpty();
        notifyList();
        invalidate();
    }

    private void notifyList() {
        if (listener != null) {
            // An empty list means there is nothing left to undo.
            listener.onListStateChanged(history.isEmpty());
        }
    }

    /**
     * The frame in image pixels, clamped to the image.
     */
    private Rect frameInImage() {
        layoutImage();
        // Bitmap pixels per view pixel; one ratio serves both axes because the fit keeps the
        // aspect. A 2000 px wide bitmap shown 500 px wide gives 4, so a frame edge 50 px inside
        // the image maps to pixel 200.
        float scale = bitmap.getWidth() / imageRect.width();
        int left = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
        int right = Math.min(bitmap.getWidth(), Math.round((cropRect.right - imageRect.left) * scale));
        int bottom = Math.min(bitmap.getHeight(), Math.round((cropRect.bottom - imageRect.top) * scale));
        return new Rect(left, top, right, bottom);
    }

    /**
     * Fits the image in the view; a new image starts with the frame over all of it.
     */
    private void layoutImage() {
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        // Before layout the view has no size, so the image is laid out at its own size, at scale
        // 1.
        if (getWidth() == 0 || getHeight() == 0) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        // The smaller ratio fits the whole image: a 1000×500 bitmap in a 500×500 view gets 0.5 and
        // becomes 500×250, with 125 px above and below.
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        if (cropRect.isEmpty()) {
            cropRect.set(imageRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        layoutImage();
        canvas.drawBitmap(bitmap, null, imageRect, null);
        if (!cropMode) {
            return;
        }
        // Four bands shade the image outside the frame: one above, one below, and one on each side
        // between them.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
    }

    /**
     * A touch near a corner drags that corner; the frame stays inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropMode || bitmap == null) {
            // Returning false outside crop mode leaves the touch to the views behind.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[][] corners = {{cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                        {cropRect.left, cropRect.bottom}, {cropRect.right, cropRect.bottom}};
                dragCorner = -1;
                // Only a corner within 48 dp counts, and the nearest one wins; a down anywhere
                // else is refused, so that gesture isn't tracked.
                float best = DensityUtils.dpToPx(48);
                for (int i = 0; i < corners.length; i++) {
                    float distance = (float) Math.hypot(x - corners[i][0], y - corners[i][1]);
                    if (distance < best) {
                        best = distance;
                        dragCorner = i;
                    }
                }
                return dragCorner != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner == -1) {
                    return false;
                }
                // The finger position is clamped to the image so the frame can't leave it.
                x = Math.max(imageRect.left, Math.min(imageRect.right, x));
                y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
                // The dragged edge stays at least 1 px from the opposite one, so the frame never
                // becomes empty, which would make layoutImage reset it to the whole image.
                if (dragCorner == 0 || dragCorner == 2) cropRect.left = Math.min(x, cropRect.right - 1);
                else cropRect.right = Math.max(x, cropRect.left + 1);
                if (dragCorner == 0 || dragCorner == 1) cropRect.top = Math.min(y, cropRect.bottom - 1);
                else cropRect.bottom = Math.max(y, cropRect.top + 1);
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragCorner = -1;
                return true;
        }
    }
}
