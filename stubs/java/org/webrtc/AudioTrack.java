/*
 * Stand-in for org.webrtc.AudioTrack (the WebRTC media engine, native and not served here): an audio track.
 */
package org.webrtc;


public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
