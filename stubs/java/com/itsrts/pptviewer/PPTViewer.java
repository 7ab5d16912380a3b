/*
 * Stand-in for com.itsrts.pptviewer.PPTViewer (a PowerPoint viewer library, not served here). The
 * library renders the slides with its own engine; this plain stand-in lets the screen run: it shows
 * the presentation's file name (or that it can't be read) with the zoom buttons scaling it, and the
 * next, previous and settings buttons with the icons given to it.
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

import java.io.File;

public class PPTViewer extends FrameLayout {

    private final TextView content;
    private final ImageButton prevButton;
    private final ImageButton nextButton;
    private final ImageButton settingsButton;
    private final ImageButton zoomInButton;
    private final ImageButton zoomOutButton;
    private float zoom = 1f;

    public PPTViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new TextView(context);
        content.setGravity(Gravity.CENTER);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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
        content.setScaleX(this.zoom);
        content.setScaleY(this.zoom);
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
     * Opens the presentation at the path.
     */
    public void loadPPT(Activity activity, String path) {
        File file = path != null ? new File(path) : null;
        if (file == null || !file.canRead()) {
            content.setText("Can't open " + path);
        } else {
            content.setText(file.getName());
        }
        setZoom(1f);
    }
}
