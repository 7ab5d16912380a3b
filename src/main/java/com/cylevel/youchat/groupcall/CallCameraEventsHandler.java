/*
 * Receives the WebRTC camera capturer's callbacks and only writes each one to the Android log:
 * errors and freezes at error level, the rest at info level. No callback touches the call or
 * throws.
 */
package com.cylevel.youchat.groupcall;

import android.util.Log;

import org.webrtc.CameraVideoCapturer;

/**
 * Logs the events of the group call's camera; the call goes on whatever the camera reports.
 */
public class CallCameraEventsHandler implements CameraVideoCapturer.CameraEventsHandler
{
    private static final String TAG = "CallCameraEventsHandler";

    @Override
    public void onCameraError(String errorDescription)
    {
        // errorDescription is concatenated as given, so a null description is logged as the text
        // null.
        Log.e(TAG, "Camera error: " + errorDescription);
    }

    @Override
    public void onCameraDisconnected()
    {
        Log.i(TAG, "Camera disconnected");
    }

    @Override
    public void onCameraFreezed(String errorDescription)
    {
        Log.e(TAG, "Camera freezed: " + errorDescription);
    }

    @Override
    public void onCameraOpening(String cameraName)
    {
        Log.i(TAG, "Camera opening: " + cameraName);
    }

    @Override
    public void onFirstFrameAvailable()
    {
        Log.i(TAG, "First camera frame available");
    }

    @Override
    public void onCameraClosed()
    {
        Log.i(TAG, "Camera closed");
    }
}
