/*
 * Stand-in for org.webrtc.MediaConstraints (the WebRTC media engine, native and not served here): options of an offer, an answer or a source; the stand-in takes none.
 */
package org.webrtc;


public class MediaConstraints {
}
