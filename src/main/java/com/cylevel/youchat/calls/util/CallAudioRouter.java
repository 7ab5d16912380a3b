package com.cylevel.youchat.calls.util;

import android.app.Activity;
import android.media.AudioManager;

/**
 * While the call screen is in front, its volume keys set the call volume instead of the ringer's.
 */
public class CallAudioRouter {

    private final Activity activity;

    public CallAudioRouter(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    public void stop() {
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
}
