/*
 * Stand-in for org.webrtc.VideoSource (the WebRTC media engine, native and not served here): a capturer's pictures for a video track; the stand-in captures none.
 */
package org.webrtc;


public class VideoSource extends MediaSource {

    VideoSource() {
    }
}
