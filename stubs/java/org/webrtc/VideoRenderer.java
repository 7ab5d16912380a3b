/*
 * Stand-in for org.webrtc.VideoRenderer (the WebRTC media engine, native and not served here): hands a video track's pictures to a view (VideoRenderer.Callbacks); the stand-in engine has no pictures to hand on.
 */
package org.webrtc;


public class VideoRenderer {

    /** A view that shows a video track's pictures. */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
