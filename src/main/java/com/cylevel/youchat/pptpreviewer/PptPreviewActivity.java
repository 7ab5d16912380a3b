/*
 * Shows a PowerPoint file in a full-screen viewer. onCreate inflates a layout that holds a
 * PPTViewer and gives it the icons for next, previous, settings and zoom. It then asks the viewer
 * to load the file whose path arrives in the launching intent's extras.
 */
package com.cylevel.youchat.pptpreviewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.itsrts.pptviewer.PPTViewer;
import com.cylevel.youchat.R;

public final class PptPreviewActivity extends AppCompatActivity {
    static {
        new Companion(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ppt_viewer_frame);
        View findViewById = findViewById(R.id.pptviewer);
        PPTViewer pptViewer = (PPTViewer) findViewById;
        // Each setter returns the object that the next setter is called on, so all five icons are
        // set in one chain.
        pptViewer.setNext_img(R.drawable.ic_arrow_forward).setPrev_img(R.drawable.ic_arrow_back).setSettings_img(R.drawable.ic_settings).setZoomin_img(R.drawable.ic_zoom_in).setZoomout_img(R.drawable.ic_zoom_out);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras bundle the path passed is null. Otherwise it is the "path_key" string,
        // which is also null when that key is absent.
        pptViewer.loadPPT(this, extras != null ? extras.getString("path_key") : null);
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
