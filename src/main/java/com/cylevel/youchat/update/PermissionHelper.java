/*
 * Wraps runtime permission checks and requests for LaunchController; handlePermissionResult
 * returns whether the request code was handled.
 */
package com.cylevel.youchat.update;

import android.app.Activity;
import android.content.Context;

interface PermissionHelper {
    void requestPermissions(Activity activity, String[] permissions, int requestCode);

    boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    boolean shouldShowRationale(Activity activity, String permission);

    boolean isGranted(Context context, String permission);
}
