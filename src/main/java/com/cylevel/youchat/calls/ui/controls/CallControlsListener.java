/*
 * Click handlers for the call screen's buttons, which CallFragment binds into the layout, each
 * forwarding to one CallPresenter method. Buttons for repeatable actions are disabled for one
 * second after a click. The accept and end buttons stay disabled once pressed, because nothing
 * here turns them back on.
 */
package com.cylevel.youchat.calls.ui.controls;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cylevel.youchat.R;

public class CallControlsListener {

    private final CallPresenter presenter;

    public CallControlsListener(CallPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Turns the view back on 1000 ms later through its own message queue, so taps during that
     * second are dropped.
     */
    private void disableTemporarily(View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);
    }

    public void onAcceptClick(View view) {
        view.setEnabled(false);
        presenter.onAnswered();
    }

    public void onSourceSelected(View view, int selection) {
        presenter.onSourceChanged(selection);
    }

    public void onEndCallClick(View view) {
        view.setEnabled(false);
        // The end button's parent must be a RelativeLayout or the cast throws; the accept button
        // is looked up in that same parent and may be absent.
        RelativeLayout parent = (RelativeLayout) view.getParent();
        ImageButton acceptButton = (ImageButton) parent.findViewById(R.id.button_call_connect);
        if (acceptButton != null)
            acceptButton.setEnabled(false);
        presenter.onCallStarted();
    }

    public void onMuteClick(View view) {
        presenter.toggleMute();
        disableTemporarily(view);
    }

    public void onVideoClick(View view) {
        presenter.onRejected();
        disableTemporarily(view);
    }

    public void onSpeakerClick(View view) {
        presenter.onCallEnded();
        disableTemporarily(view);
    }

    public void onHoldClick(View view) {
        presenter.onVideoToggled();
        disableTemporarily(view);
    }
}
