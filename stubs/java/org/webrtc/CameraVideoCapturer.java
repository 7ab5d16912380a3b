/*
 * Stand-in for org.webrtc.CameraVideoCapturer (the WebRTC media engine, native and not served here): a capturer that films with one of the device's cameras.
 */
package org.webrtc;


public interface CameraVideoCapturer extends VideoCapturer {

    /** Told what happens to the camera. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    /** Told when switchCamera is done. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Films with the next of the device's cameras; the handler may be null.
     */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
