package com.cylevel.youchat.update;

import android.app.Activity;
import android.content.Context;

/**
 * Lifecycle hooks for startup work: update checks, permission requests, XMPP reconnection and
 * pending message sync.
 */
public interface LaunchHandler {
    void syncPending();

    void onResume(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode);

    void onAttach(Context context);

    boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onPause(Activity activity);

    void initialize(Context context);

    boolean isInitialized();

    void onStop(Context context);

    void onStart(Context context);
}
