package com.cylevel.youchat.calls.ui.controls;

/**
 * isRemoteMuted and toggleVideo are read back into the view model by the presenter.
 */
public interface CallView {

    void onHangUp();

    void onEndCall();

    void acceptCall();

    boolean isRemoteMuted();

    boolean toggleVideo();

    void switchCamera();

    void onSourceSelected(int selection);
}
