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

    /**
     * From now on the activity's start, resume, pause and stop run onStart, onResume, onPause and
     * onStop.
     */
    void register(Activity activity);

    void unregister(Activity activity);

    /**
     * Opens the store or the download of the newer version that was offered and postponed.
     */
    void openAppStore(Activity activity);

    boolean isAppInForeground();

    /**
     * Lets initialize run its one-time startup work again, for a session that has just begun.
     */
    void reset();
}
