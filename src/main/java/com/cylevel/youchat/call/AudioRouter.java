package com.cylevel.youchat.call;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear: the proximity lock is held while a
 * call that is not closed (step below 7) plays an audio-only call through the ear piece (type 1).
 */
public class AudioRouter {

    private final PowerManager.WakeLock proximityLock;
    private int speakerType = 1;
    private boolean videoActive;
    private int callState;

    public AudioRouter(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "youchat:call");
    }

    private synchronized void update() {
        boolean needed = callState < 7 && !videoActive && speakerType == 1;
        if (needed && !proximityLock.isHeld()) {
            proximityLock.acquire();
        } else if (!needed && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }

    public synchronized void setSpeakerType(int speakerType) {
        this.speakerType = speakerType;
        update();
    }

    public synchronized void setVideoActive(boolean videoActive) {
        this.videoActive = videoActive;
        update();
    }

    public synchronized void setCallState(int callState) {
        this.callState = callState;
        update();
    }

    public synchronized void release() {
        callState = 7;
        update();
    }
}
