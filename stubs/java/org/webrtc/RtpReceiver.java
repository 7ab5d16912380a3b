/*
 * Stand-in for org.webrtc.RtpReceiver (the WebRTC media engine, native and not served here): the receiving end of one remote track.
 */
package org.webrtc;


public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
