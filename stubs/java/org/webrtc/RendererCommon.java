/*
 * Stand-in for org.webrtc.RendererCommon (the WebRTC media engine, native and not served here): what renderers have in common.
 */
package org.webrtc;


public class RendererCommon {

    /** How a picture fills a view of another shape. */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /** Told about the pictures a renderer shows; the stand-in shows none. */
    public interface RendererEvents {
    }
}
