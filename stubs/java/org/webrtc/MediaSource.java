/*
 * Stand-in for org.webrtc.MediaSource (the WebRTC media engine, native and not served here): the source of a track.
 */
package org.webrtc;


public class MediaSource {

    public void dispose() {
    }
}
