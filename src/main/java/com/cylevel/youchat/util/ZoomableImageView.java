/*
 * Keeps one Matrix as the picture's transform and a zoom factor that says how far it is scaled
 * beyond the fitted size. Every touch goes to a scale detector, which multiplies the zoom around
 * the fingers' focus, and to a gesture detector, which pans and handles double taps. Both paths
 * change the matrix and then call applyMatrix, which centres or clamps the picture before it is
 * set on the view. fit resets the matrix and the zoom when the drawable or the size changes, so
 * later gestures start from a fitted matrix.
 */
package com.cylevel.youchat.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that fits its picture, zooms it with two fingers up to the maximum zoom, pans it
 * while zoomed and toggles zoom on a double tap. While zoomed in, the enclosing pager set with
 * setPager gets no swipes, so dragging pans the picture instead of turning the page.
 */
public class ZoomableImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Upper bound for zoom, relative to the fitted size: 3 means three times the fit.
     */
    private float maxZoom = 3f;
    /**
     * 1 means fitted; zoomBy keeps it between 1 and maxZoom, and the checks below treat any value
     * above 1 as zoomed in.
     */
    private float zoom = 1f;
    private ViewPager pager;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the matrix given to setImageMatrix
        // instead of fitting the picture itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the last scale event, such as 1.05, so zoomBy
                // multiplies it into zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At zoom 1 the picture fits, so drags do nothing here and the pager stays free to
                // take them.
                if (zoom > 1f) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // negating them moves the picture with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    fit();
                } else {
                    // This branch only runs at zoom 1, so a factor of maxZoom lands exactly on
                    // maxZoom (1 × 3 = 3), centred on the tap.
                    zoomBy(maxZoom, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable has its own intrinsic size, so the old matrix no longer matches it.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout, fit leaves an identity matrix because the size is zero; this call redoes
        // the fit once the size is known.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (pager != null) {
            // Keeps the pager from taking the gesture while zoomed in or while a second finger is
            // down, so a pinch that starts at zoom 1 isn't read as a page swipe.
            pager.requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        // Returning true keeps the rest of the gesture coming here, which scrolling and double
        // taps need.
        return true;
    }

    /**
     * Scales the picture to fit the view, centred, at zoom 1.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        matrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales both axes by one factor so the whole picture fits: a 2000×1000 picture
            // in a 1000×1000 view is scaled by 0.5 to 1000×500 and moved down 250.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The factor is recomputed after clamping so that the matrix scale and zoom stay in step:
        // at zoom 2.8 with a maximum of 3, a factor of 1.5 becomes 3 / 2.8 ≈ 1.07.
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * Keeps the picture over the view: it can't be dragged past its edges, and a side smaller
     * than the view stays centred.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Gives the picture's current position and size on screen.
            matrix.mapRect(bounds);
            matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                    correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * The offset along one axis that moves the span from start to end into place inside 0..size.
     */
    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            // A span that fits is centred: a 600 px span starting at 100 in a 1000 px view moves
            // by (1000 − 600) / 2 − 100 = 100, so it starts at 200.
            return (size - (end - start)) / 2 - start;
        }
        // A span wider than the view may not leave a gap: a start at 50 moves back by 50, and an
        // end at 900 in a 1000 px view moves forward by 100.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
