/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer, which renders through the
 * native pdfium and is not served here). It opens the document with the served pdfbox-android and
 * shows one page at a time, rendered by pdfbox's PDFRenderer and fitted to the view's width; a
 * fling up or left shows the next page, down or right the previous one. Opening and rendering run
 * off the main thread; the listeners are called on the main thread.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfPasswordException;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows a PDF one rendered page at a time through pdfbox. A single worker thread opens, renders
 * and closes documents, and the main thread applies each result only while it still belongs to the
 * current load and the current page. Unlike the library's PDFView, this one has no pinch or
 * double-tap zoom, and only a fling changes the page, one page per fling.
 */
public class PDFView extends RelativeLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PDFView");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect pageRect = new Rect();
    private final GestureDetector gestureDetector;

    private Configurator configurator;
    private PDDocument document;
    private PDFRenderer renderer;
    private int pageCount;
    private int currentPage = -1;
    private Bitmap pageBitmap;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.LTGRAY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (configurator == null || !configurator.swipe) {
                    return false;
                }
                float velocity = Math.abs(velocityY) >= Math.abs(velocityX) ? velocityY : velocityX;
                jumpTo(velocity < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Shows the given page (0-based); a page outside the document is ignored.
     */
    private void jumpTo(int page) {
        if (renderer == null || page < 0 || page >= pageCount || page == currentPage) {
            return;
        }
        currentPage = page;
        if (configurator.scrollHandle != null) {
            configurator.scrollHandle.setPageNum(page + 1);
        }
        if (configurator.onPageChangeListener != null) {
            configurator.onPageChangeListener.onPageChanged(page, pageCount);
        }
        renderPage(page);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (renderer != null && currentPage >= 0 && w != oldw) {
            renderPage(currentPage);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = pageBitmap;
        if (bitmap == null || bitmap.getWidth() == 0) {
            return;
        }
        int width = getWidth();
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        int top = Math.max(0, (getHeight() - height) / 2);
        pageRect.set(0, top, width, top + height);
        canvas.drawBitmap(bitmap, null, pageRect, pagePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    /**
     * Closes the document; the view shows nothing until load() is called again.
     */
    private void recycle() {
        final PDDocument open = document;
        document = null;
        renderer = null;
        pageBitmap = null;
        currentPage = -1;
        pageCount = 0;
        if (open != null) {
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    closeQuietly(open);
                }
            });
        }
    }

    private void load(final Configurator config) {
        recycle();
        configurator = config;
        if (config.scrollHandle != null && config.scrollHandle.getParent() != this) {
            if (config.scrollHandle.getParent() instanceof ViewGroup) {
                ((ViewGroup) config.scrollHandle.getParent()).removeView(config.scrollHandle);
            }
            config.scrollHandle.setupLayout(this);
        }
        PDFBoxResourceLoader.init(getContext());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                PDDocument opened = null;
                Throwable error = null;
                try {
                    opened = PDDocument.load(config.file, config.password != null ? config.password : "");
                } catch (InvalidPasswordException e) {
                    PdfPasswordException passwordError = new PdfPasswordException("Password required or incorrect password.");
                    passwordError.initCause(e);
                    error = passwordError;
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                final PDDocument result = opened;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (configurator != config) {
                            closeQuietly(result);
                        } else if (failure != null) {
                            if (config.onErrorListener != null) {
                                config.onErrorListener.onError(failure);
                            }
                        } else {
                            opened(config, result);
                        }
                    }
                });
            }
        });
    }

    private void opened(Configurator config, PDDocument opened) {
        document = opened;
        renderer = new PDFRenderer(opened);
        if (!config.annotationRendering) {
            renderer.setAnnotationsFilter(new AnnotationFilter() {
                @Override
                public boolean accept(PDAnnotation annotation) {
                    return false;
                }
            });
        }
        pageCount = opened.getNumberOfPages();
        if (config.onLoadCompleteListener != null) {
            config.onLoadCompleteListener.loadComplete(pageCount);
        }
        jumpTo(Math.max(0, Math.min(config.defaultPage, pageCount - 1)));
    }

    private void renderPage(final int page) {
        final PDFRenderer pageRenderer = renderer;
        final PDDocument pageDocument = document;
        final int targetWidth = getWidth();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    float pageWidth = pageDocument.getPage(page).getMediaBox().getWidth();
                    float scale = targetWidth > 0 && pageWidth > 0 ? targetWidth / pageWidth : 1f;
                    bitmap = pageRenderer.renderImage(page, scale);
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                final Bitmap rendered = bitmap;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (renderer != pageRenderer || currentPage != page) {
                            return;
                        }
                        if (failure != null) {
                            if (configurator.onErrorListener != null) {
                                configurator.onErrorListener.onError(failure);
                            }
                            return;
                        }
                        pageBitmap = rendered;
                        invalidate();
                    }
                });
            }
        });
    }

    private static void closeQuietly(PDDocument document) {
        if (document == null) {
            return;
        }
        try {
            document.close();
        } catch (IOException ignored) {
            // nothing is left to do with a document that fails to close
        }
    }

    /**
     * The options of one load(), as the library's builder takes them.
     */
    public class Configurator {

        private final File file;
        private int defaultPage;
        private boolean swipe = true;
        private boolean annotationRendering;
        private String password;
        private OnErrorListener onErrorListener;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private DefaultScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.swipe = enableSwipe;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
