package com.cylevel.youchat.view.imageseditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cylevel.youchat.R;

/**
 * The filter toolbar of the image editor: one button per FilterEditView filter, and a switch back
 * to cropping. The hosting activity is the listener.
 */
public class FilterFragment extends Fragment {

    public interface FilterListener {
        void onFilterSelected(int filter);
    }

    private static final int[] FILTER_TITLES = {R.string.filter_none, R.string.filter_grayscale,
            R.string.filter_sepia, R.string.filter_brightness, R.string.filter_contrast,
            R.string.filter_saturation};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HorizontalScrollView scroll = new HorizontalScrollView(inflater.getContext());
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < FILTER_TITLES.length; i++) {
            final int filter = i;
            Button button = new Button(inflater.getContext());
            button.setText(FILTER_TITLES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof FilterListener) {
                        ((FilterListener) getActivity()).onFilterSelected(filter);
                    }
                }
            });
            bar.addView(button);
        }
        Button crop = new Button(inflater.getContext());
        crop.setText(R.string.crop_action_crop);
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof EditToolbarFragment.ToolbarListener) {
                    ((EditToolbarFragment.ToolbarListener) getActivity()).onToolbarSelected(1);
                }
            }
        });
        bar.addView(crop);
        scroll.addView(bar);
        return scroll;
    }
}
