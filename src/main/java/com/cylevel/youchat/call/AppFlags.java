package com.cylevel.youchat.call;

import android.content.Context;
import android.media.AudioManager;

/**
 * Switches of the 1:1 call screens, and the audio mode the ringer hands back when it stops.
 */
public final class AppFlags {

    /**
     * The call buttons of the history list and the call screen are shown.
     */
    public static boolean callsEnabled = true;

    public static boolean showCallButton = true;

    /**
     * The camera switch is offered once a video call is connected.
     */
    public static boolean videoCallsEnabled = true;

    /**
     * A connected video call shows the remote video full screen with the local preview inset.
     */
    public static boolean swapVideoViews = true;

    private AppFlags() {
    }

    /**
     * Sets the audio mode of the device, for example AudioManager.MODE_NORMAL (0).
     */
    public static void setMode(Context context, int mode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(mode);
        }
    }
}
