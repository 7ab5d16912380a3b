package com.cylevel.youchat.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission requests of the screens, each with its fixed request code: 10 contacts,
 * 11 phone state, 12 camera (with storage for a photo), 13 storage, 15 camera, audio and phone
 * state for a call. The answer comes back in the activity's onRequestPermissionsResult under that
 * code, which hands it to the result methods below.
 */
public class PermissionHelper {

    /**
     * Answer for a request of several permissions. Each permission gets one granted or denied call
     * before the request; onAllPermissionsGranted comes only when none is missing.
     */
    public interface MultiPermissionCallback {
        void onPermissionGranted(String permission);

        void onPermissionDenied(String permission);

        void onAllPermissionsGranted();
    }

    /**
     * Answer for a single permission. onRequestResult receives the grant results the activity got
     * for the request.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onRequestResult(int[] grantResults);
    }

    public interface PermissionResultCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * onPermanentlyDenied comes for a denial the system will not ask about again.
     */
    public interface StoragePermissionCallback {
        void onGranted();

        void onDenied();

        void onPermanentlyDenied();
    }

    public static void requestContactsPermission(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.READ_CONTACTS, 10, callback);
    }

    public static void requestPhoneStatePermission(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.READ_PHONE_STATE, 11, callback);
    }

    public static void requestCameraPermission(Activity activity, PermissionCallback callback) {
        requestPermission(activity, Manifest.permission.CAMERA, 12, callback);
    }

    public static void requestCameraAndStoragePermissions(Activity activity, MultiPermissionCallback callback) {
        requestPermissions(activity, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12, callback);
    }

    public static void requestStoragePermissions(Activity activity, MultiPermissionCallback callback) {
        requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13, callback);
    }

    public static void requestCameraAudioAndPhoneStatePermissions(Activity activity, MultiPermissionCallback callback) {
        requestPermissions(activity, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, 15, callback);
    }

    /**
     * Calls onGranted when every entry is granted, else onDenied. An empty result (an interrupted
     * request) counts as denied.
     */
    public static void checkPermissionResults(String[] permissions, int[] grantResults,
                                              PermissionResultCallback callback) {
        if (isAllGranted(grantResults)) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public static void handleCameraStorageResult(Activity activity, String[] permissions, int[] grantResults,
                                                 PermissionResultCallback callback) {
        checkPermissionResults(permissions, grantResults, callback);
    }

    public static void handleStorageResult(Activity activity, String[] permissions, int[] grantResults,
                                           StoragePermissionCallback callback) {
        if (isAllGranted(grantResults)) {
            callback.onGranted();
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                callback.onPermanentlyDenied();
                return;
            }
        }
        callback.onDenied();
    }

    static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A permission already held answers onGranted at once; otherwise it is requested under
     * requestCode.
     */
    private static void requestPermission(Activity activity, String permission, int requestCode,
                                          PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Reports each permission to the callback and requests only the missing ones.
     */
    private static void requestPermissions(Activity activity, String[] permissions, int requestCode,
                                           MultiPermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onPermissionGranted(permission);
                }
            } else {
                if (callback != null) {
                    callback.onPermissionDenied(permission);
                }
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onAllPermissionsGranted();
            }
            return;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
    }
}
