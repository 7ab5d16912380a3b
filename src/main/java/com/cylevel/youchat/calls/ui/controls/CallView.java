package com.cylevel.youchat.calls.ui.controls;

/**
 * isVideoEnabled and isSpeakerOn are read back into the view model by the presenter.
 */
public interface CallView {

    void showConnecting();

    void showConnected();

    void showCallAnswered();

    boolean isVideoEnabled();

    boolean isSpeakerOn();

    void refreshMuteState();

    void showSource(int selection);
}
