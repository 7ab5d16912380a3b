/*
 * Hosts the call controls: it inflates the bound layout, gives it the presenter's view model and a
 * CallControlsListener, and owns the bottom sheet that lists audio sources. The presenter must
 * reach accept before onCreateView, or the layout is left without model and handler. onPause and
 * onResume stop and start the presenter, so one is required once the fragment runs.
 */
package com.cylevel.youchat.calls.ui.controls;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.binding.CallFragmentBinding;

public class CallFragment extends Fragment implements CallScreen {

    private CallFragmentBinding binding;
    private CallPresenter presenter;
    private BottomSheetBehavior sheetBehavior;

    @Override
    public void accept(CallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    /**
     * Hides the sheet fully rather than collapsing it, which works because it is made hideable;
     * the null checks cover calls made before the view exists.
     */
    public void collapseSheet() {
        if (sheetBehavior != null)
            sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void expandSheet() {
        if (sheetBehavior != null)
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = CallFragmentBinding.inflate(inflater, container, false);

        if (presenter != null && presenter.getViewModel() != null) {
            binding.setViewModel(presenter.getViewModel());
            binding.setHandler(new CallControlsListener(presenter));
        }

        sheetBehavior = BottomSheetBehavior.from(binding.audioSourcesView);
        sheetBehavior.setHideable(true);
        // Starts hidden; only expandSheet shows it.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        presenter.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }
}
