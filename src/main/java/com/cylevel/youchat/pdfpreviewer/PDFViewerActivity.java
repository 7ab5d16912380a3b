/*
 * Hosts a single PresentationViewerFragment in the empty container layout, and that fragment then
 * reads its file path from this activity's intent.
 */
package com.cylevel.youchat.pdfpreviewer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;

/**
 * Activity containing an embedded presentation viewer fragment.
 */
public class PDFViewerActivity extends BaseActivity {

    private void showFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        PresentationViewerFragment presentationViewer = new PresentationViewerFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_frameLayout, presentationViewer);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_empty);
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it and adding another would stack a second viewer.
        if (bundle == null) {
            showFragment();
        }
    }
}
