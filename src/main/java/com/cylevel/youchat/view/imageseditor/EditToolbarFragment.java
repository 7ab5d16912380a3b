package com.cylevel.youchat.view.imageseditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cylevel.youchat.R;

/**
 * The crop toolbar of the image editor: crop, rotate and undo, and a switch to the filters. The
 * hosting activity is the listener.
 */
public class EditToolbarFragment extends Fragment {

    public interface ToolbarListener {
        /**
         * 0 switches to the filters, 1 to cropping.
         */
        void onToolbarSelected(int type);

        /**
         * 0 crop, 1 rotate, 2 undo.
         */
        void onCropActionSelected(int type);
    }

    private Button undoButton;
    private boolean listEmpty = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        addButton(bar, R.string.crop_action_crop, false, 0);
        addButton(bar, R.string.crop_action_rotate, false, 1);
        undoButton = addButton(bar, R.string.crop_action_undo, false, 2);
        undoButton.setEnabled(!listEmpty);
        addButton(bar, R.string.activity_apply_filters_title, true, 0);
        return bar;
    }

    public void setListEmpty(boolean listEmpty) {
        this.listEmpty = listEmpty;
        if (undoButton != null) {
            undoButton.setEnabled(!listEmpty);
        }
    }

    private Button addButton(LinearLayout bar, int title, final boolean toolbar, final int type) {
        Button button = new Button(bar.getContext());
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(getActivity() instanceof ToolbarListener)) {
                    return;
                }
                ToolbarListener listener = (ToolbarListener) getActivity();
                if (toolbar) {
                    listener.onToolbarSelected(type);
                } else {
                    listener.onCropActionSelected(type);
                }
            }
        });
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }
}
