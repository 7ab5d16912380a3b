package com.cylevel.youchat.view.imageseditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The adjust toolbar of the image editor. Its adjustments are made with the level bar of the
 * activity, so the toolbar itself holds nothing.
 */
public class AdjustFragment extends Fragment {

    /**
     * Implemented by the hosting activity.
     */
    public interface AdjustListener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
