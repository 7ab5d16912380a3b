package com.cylevel.youchat.calls.ui.call;

import com.cylevel.youchat.callback2.Callback;

import org.webrtc.SurfaceViewRenderer;

/**
 * Screen driven by CallPresenter: video layout switches, renderer access, the permission message
 * and closing.
 */
interface CallView extends Callback<CallPresenterContract> {

    void close();

    /**
     * Shows call window with local video full screen.
     */
    void showLocalFullScreen();

    /**
     * Shows remote video full screen with local video as a small overlay.
     */
    void showConnected();

    SurfaceViewRenderer getLocalRenderer();

    /**
     * Displays permission denied message.
     */
    void showPermissionDeniedMessage();

    SurfaceViewRenderer getRemoteRenderer();

    /**
     * Shows call window with remote video full screen.
     */
    void showRemoteFullScreen();

}
