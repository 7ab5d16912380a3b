package com.cylevel.youchat.util;

/**
 * Turns the grant results of a single-permission request into the callback's answer.
 */
public class PermissionGrantDispatcher {

    /**
     * onGranted when every result is granted; onDenied otherwise, also for an empty result from an
     * interrupted request.
     */
    public static void handleRequestResult(PermissionHelper.PermissionCallback callback, int[] grantResults) {
        if (PermissionHelper.isAllGranted(grantResults)) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
