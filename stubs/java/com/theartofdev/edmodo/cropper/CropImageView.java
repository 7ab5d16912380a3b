/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which is not
 * served here. It shows an image fitted to the view with a crop window over it; the window is moved
 * by dragging inside it and resized by dragging a corner, keeping the aspect ratio when one is
 * fixed. Cropping cuts the window out of the (rotated) image and scales it down to fit the
 * requested size. Loading and cropping run off the main thread; the listeners are called on the
 * main thread.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CropImageView extends View {

    /** Images are decoded at most this large on their longer side. */
    private static final int MAX_DECODE_SIZE = 2048;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CropImageView");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF windowOnScreen = new RectF();
    private final float touchRadius;

    private Bitmap bitmap;
    /** The crop window, in the image's pixels. */
    private final RectF window = new RectF();
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;

    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    /** What a touch drags: -1 nothing, 0..3 a corner (left-top, right-top, right-bottom, left-bottom), 4 the window. */
    private int dragging = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        dimPaint.setColor(Color.argb(0x99, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetWindow();
    }

    /**
     * Fixes the crop window to aspectRatioX : aspectRatioY.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixedAspectRatio = true;
        resetWindow();
    }

    /**
     * Decodes the image at the uri off the main thread and shows it.
     */
    public void setImageUriAsync(final Uri uri) {
        final Context context = getContext();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                Exception error = null;
                try {
                    decoded = decode(context, uri);
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                final Bitmap result = decoded;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            bitmap = result;
                            resetWindow();
                        }
                        if (onSetImageUriCompleteListener != null) {
                            onSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the image clockwise by the given degrees (a multiple of 90) and starts a new crop window.
     */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Rotating replaces the bitmap and resets the crop window to the centred default, whereas
        // the library turns the existing crop window along with the image.
        resetWindow();
    }

    /**
     * Cuts the crop window out of the image off the main thread, scaled down to fit reqWidth x
     * reqHeight, and hands it to the crop listener.
     */
    public void getCroppedImageAsync(final int reqWidth, final int reqHeight) {
        final Bitmap source = bitmap;
        final RectF area = new RectF(window);
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                Exception error = null;
                try {
                    if (source == null) {
                        throw new IllegalStateException("No image to crop.");
                    }
                    int left = Math.max(0, Math.round(area.left));
                    int top = Math.max(0, Math.round(area.top));
                    int width = Math.max(1, Math.min(source.getWidth() - left, Math.round(area.width())));
                    int height = Math.max(1, Math.min(source.getHeight() - top, Math.round(area.height())));
                    cropped = Bitmap.createBitmap(source, left, top, width, height);
                    float scale = Math.min(1f, Math.min((float) reqWidth / width, (float) reqHeight / height));
                    if (scale < 1f) {
                        cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                                Math.max(1, Math.round(height * scale)), true);
                    }
                } catch (RuntimeException e) {
                    error = e;
                }
                final CropResult result = new CropResult(cropped, error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCropImageCompleteListener != null) {
                            onCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * The decode halves the size until the longer side is at most 2048 and ignores any EXIF
     * orientation, unlike the library, which by default turns an image loaded from a uri upright
     * by its EXIF tag.
     */
    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            if (decoded == null) {
                throw new IOException("Not an image: " + uri);
            }
            return decoded;
        } finally {
            in.close();
        }
    }

    /**
     * The largest centred window of the fixed aspect ratio, or the whole image.
     */
    private void resetWindow() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        window.set(left, top, left + width, top + height);
        invalidate();
    }

    /** Screen pixels per image pixel; imageRect is where the image lies on screen. */
    private float layoutImage() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2,
                (getWidth() + width) / 2, (getHeight() + height) / 2);
        windowOnScreen.set(imageRect.left + window.left * scale, imageRect.top + window.top * scale,
                imageRect.left + window.right * scale, imageRect.top + window.bottom * scale);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        layoutImage();
        canvas.drawBitmap(bitmap, null, imageRect, imagePaint);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, windowOnScreen.top, dimPaint);
        canvas.drawRect(imageRect.left, windowOnScreen.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, windowOnScreen.top, windowOnScreen.left, windowOnScreen.bottom, dimPaint);
        canvas.drawRect(windowOnScreen.right, windowOnScreen.top, imageRect.right, windowOnScreen.bottom, dimPaint);
        // Only the dimmed surround and a plain border are drawn, with no guidelines or corner
        // handle marks, unlike the library's crop overlay.
        canvas.drawRect(windowOnScreen, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isEnabled()) {
            return false;
        }
        float scale = layoutImage();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = hit(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                return dragging >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragging < 0) {
                    return false;
                }
                drag((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the four corners, each within touchRadius, and the window's inside can be grabbed,
     * whereas the library also lets each edge be dragged on its own.
     */
    private int hit(float x, float y) {
        float[][] corners = {
                {windowOnScreen.left, windowOnScreen.top}, {windowOnScreen.right, windowOnScreen.top},
                {windowOnScreen.right, windowOnScreen.bottom}, {windowOnScreen.left, windowOnScreen.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= touchRadius) {
                return i;
            }
        }
        return windowOnScreen.contains(x, y) ? 4 : -1;
    }

    private void drag(float dx, float dy) {
        float maxX = bitmap.getWidth();
        float maxY = bitmap.getHeight();
        if (dragging == 4) {
            dx = Math.max(-window.left, Math.min(maxX - window.right, dx));
            dy = Math.max(-window.top, Math.min(maxY - window.bottom, dy));
            window.offset(dx, dy);
            return;
        }
        float minSize = Math.min(maxX, maxY) / 10;
        boolean left = dragging == 0 || dragging == 3;
        boolean top = dragging == 0 || dragging == 1;
        // The corner opposite the dragged one stays where it is.
        float anchorX = left ? window.right : window.left;
        float anchorY = top ? window.bottom : window.top;
        float width = Math.max(minSize, Math.min(left ? anchorX : maxX - anchorX, window.width() + (left ? -dx : dx)));
        float height = Math.max(minSize, Math.min(top ? anchorY : maxY - anchorY, window.height() + (top ? -dy : dy)));
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        window.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * The cropped image, or the error that stopped the crop.
     */
    public static class CropResult {

        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }
}
