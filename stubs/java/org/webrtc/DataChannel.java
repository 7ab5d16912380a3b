/*
 * Stand-in for org.webrtc.DataChannel (the WebRTC media engine, native and not served here): a data channel the remote peer opens; the stand-in opens none.
 */
package org.webrtc;


public class DataChannel {
}
