/*
 * Stand-in for org.webrtc.SdpObserver (the WebRTC media engine, native and not served here): told when an offer or answer is made or a description is applied.
 */
package org.webrtc;


public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
