/*
 * Part of the org.webrtc stand-in (the WebRTC media engine, native and not served here): the
 * capturer both camera enumerators make. It films nothing; it keeps which camera it is on, the
 * format asked for, and tells its events handler when it switches or closes.
 */
package org.webrtc;

import java.util.Arrays;
import java.util.List;

class CameraCapturer implements CameraVideoCapturer {

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private int width;
    private int height;
    private int framerate;
    private boolean disposed;

    CameraCapturer(CameraEnumerator enumerator, String deviceName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (disposed || names.size() < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError(disposed ? "Camera disposed" : "No camera to switch to");
            }
            return;
        }
        deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }

    @Override
    public synchronized void dispose() {
        if (!disposed) {
            disposed = true;
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    }
}
