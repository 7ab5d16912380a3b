/*
 * Stand-in for org.webrtc.AudioSource (the WebRTC media engine, native and not served here): the microphone's sound for an audio track; the stand-in records nothing.
 */
package org.webrtc;


public class AudioSource extends MediaSource {

    AudioSource() {
    }
}
