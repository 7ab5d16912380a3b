/*
 * Stand-in for org.webrtc.Camera1Enumerator (the WebRTC media engine, native and not served here): lists the device's cameras through android.hardware.Camera.
 */
package org.webrtc;


import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.CameraInfo info = cameraInfo(index);
            if (info != null) {
                names.add("Camera " + index + ", Facing "
                        + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                        + ", Orientation " + info.orientation);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        // An unknown name gives false here; WebRTC's enumerator throws IllegalArgumentException
        // for it.
        Camera.CameraInfo info = cameraInfo(indexOf(deviceName));
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unknown name gives null here, and captureToTexture goes unused; WebRTC's enumerator
        // always builds a Camera1Capturer with it.
        return cameraInfo(indexOf(deviceName)) != null ? new CameraCapturer(this, deviceName, eventsHandler) : null;
    }

    private static int indexOf(String deviceName) {
        if (deviceName == null || !deviceName.startsWith("Camera ")) {
            return -1;
        }
        int end = deviceName.indexOf(',');
        try {
            return Integer.parseInt(deviceName.substring("Camera ".length(), end < 0 ? deviceName.length() : end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Camera.CameraInfo cameraInfo(int index) {
        if (index < 0 || index >= Camera.getNumberOfCameras()) {
            return null;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (RuntimeException e) {
            return null;
        }
        return info;
    }
}
