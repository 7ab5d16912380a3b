/*
 * Stand-in for com.itsrts.pptviewer.PPTViewer (a PowerPoint viewer library, not served here). The
 * library renders the slides with its own engine; this stand-in hands the file on to the app's own
 * com.lanrobex.office library, which reads the .ppt or .pptx and draws its slides in a PageView.
 * It shows the slide number over the page (the file name while it loads, or why it can't be read),
 * with the zoom buttons scaling the page, the next and previous buttons turning it, and the
 * settings button with the icon given to it.
 */
package com.itsrts.pptviewer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrobex.office.ExtractHost;
import com.lanrobex.office.powerpoint.ConversionCallback;
import com.lanrobex.office.powerpoint.PresentationContext;
import com.lanrobex.office.powerpoint.PresentationFilter;
import com.lanrobex.office.powerpoint.PresentationOpener;
import com.lanrobex.office.powerpoint.PresentationTask;
import com.lanrobex.office.powerpoint.StringResolver;
import com.lanrobex.office.powerpoint.render.PageContentBuilder;
import com.lanrobex.office.powerpoint.render.PageView;

import java.io.File;
import java.io.IOException;

public class PPTViewer extends FrameLayout {

    private final PageView pageView;
    private final TextView content;
    private final ImageButton prevButton;
    private final ImageButton nextButton;
    private final ImageButton settingsButton;
    private final ImageButton zoomInButton;
    private final ImageButton zoomOutButton;
    private float zoom = 1f;
    private PresentationTask task;
    private int firstPage;
    private int page;

    public PPTViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageView = new PageView(context, null);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content = new TextView(context);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
        LinearLayout bar = new LinearLayout(context);
        prevButton = addButton(bar);
        nextButton = addButton(bar);
        zoomOutButton = addButton(bar);
        zoomInButton = addButton(bar);
        settingsButton = addButton(bar);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page - 1);
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page + 1);
            }
        });
        zoomInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(zoom * 1.25f);
            }
        });
        zoomOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setZoom(zoom / 1.25f);
            }
        });
    }

    private ImageButton addButton(LinearLayout bar) {
        ImageButton button = new ImageButton(getContext());
        bar.addView(button);
        return button;
    }

    private void setZoom(float zoom) {
        this.zoom = Math.max(0.5f, Math.min(4f, zoom));
        pageView.setZoom(this.zoom);
    }

    public PPTViewer setNext_img(int resId) {
        nextButton.setImageResource(resId);
        return this;
    }

    public PPTViewer setPrev_img(int resId) {
        prevButton.setImageResource(resId);
        return this;
    }

    public PPTViewer setSettings_img(int resId) {
        settingsButton.setImageResource(resId);
        return this;
    }

    public PPTViewer setZoomin_img(int resId) {
        zoomInButton.setImageResource(resId);
        return this;
    }

    public PPTViewer setZoomout_img(int resId) {
        zoomOutButton.setImageResource(resId);
        return this;
    }

    /**
     * Opens the presentation at the path: the library reads it on its own threads, and the first
     * slide shows once all are read. Pictures and objects read from the file go to a folder of the
     * activity's cache, removed when the viewer closes.
     */
    public void loadPPT(final Activity activity, String path) {
        release();
        setZoom(1f);
        File file = path != null ? new File(path) : null;
        if (file == null || !file.canRead()) {
            content.setText("Can't open " + path);
            return;
        }
        content.setText(file.getName());
        final File folder = new File(activity.getCacheDir(), "pptviewer/" + System.nanoTime());
        try {
            task = new PresentationOpener(file).setHost(new ExtractHost() {
                @Override
                public File createFile(String kind, String name, String extension) throws IOException {
                    File dir = new File(folder, kind);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Can't make " + dir);
                    }
                    return new File(dir, name + extension);
                }

                @Override
                public void close() {
                    delete(folder);
                }
            }).setStringResolver(new StringResolver() {
                @Override
                public String getString(int id) {
                    switch (id) {
                    case 101:
                        return "File not found";
                    case 102:
                        return "The file can't be read";
                    case 103:
                        return "Not a PowerPoint file";
                    default:
                        return "Error " + id;
                    }
                }
            }).setFilter(new PresentationFilter() {
            }).setListener(new ConversionCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onError(final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            content.setText("Can't open " + message(e));
                        }
                    });
                }

                // Called once every slide is read, with no error and no cancel.
                @Override
                public void onCancel() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (task != null && task.getContext() != null) {
                                firstPage = task.getContext().getRecordReader().getFirstSlideIndex();
                                showPage(firstPage);
                            }
                        }
                    });
                }

                @Override
                public void onFinish() {
                }
            }).open();
            task.start();
        } catch (IOException e) {
            content.setText("Can't open " + message(e));
        }
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Draws the slide at the page number (counted from the presentation's first slide number) and
     * shows "page / count" over it.
     */
    private void showPage(int number) {
        PresentationContext context = task != null ? task.getContext() : null;
        if (context == null) {
            return;
        }
        int count = context.getSlideCount();
        if (number < firstPage || number >= firstPage + count) {
            return;
        }
        page = number;
        pageView.setContentView(new PageContentBuilder(context).createPage(pageView.getGraphicsContext(), page));
        content.setText((page - firstPage + 1) + " / " + count);
        prevButton.setEnabled(page > firstPage);
        nextButton.setEnabled(page < firstPage + count - 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    /**
     * Ends the open presentation's task off the main thread (it waits for the library's threads).
     */
    private void release() {
        final PresentationTask done = task;
        task = null;
        if (done != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    done.release();
                }
            }).start();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
