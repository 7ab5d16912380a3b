/*
 * Stand-in for org.webrtc.CameraEnumerator (the WebRTC media engine, native and not served here): lists the device's cameras and makes capturers for them.
 */
package org.webrtc;


public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
