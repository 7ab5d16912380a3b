/*
 * Stand-in for org.webrtc.IceCandidate (the WebRTC media engine, native and not served here): one ICE candidate of one media section (its mid and index), as an SDP candidate line.
 */
package org.webrtc;


public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
