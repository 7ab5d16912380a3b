/*
 * Stand-in for org.webrtc.VideoCapturer (the WebRTC media engine, native and not served here): what feeds a video source.
 */
package org.webrtc;


public interface VideoCapturer {

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();
}
