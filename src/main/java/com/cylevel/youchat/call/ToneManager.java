/*
 * Plays one call tone at a time, selected by an integer id. The id is tracked under the
 * ToneManager lock. Stopping the previous CallTone, and creating and playing the new one, happen
 * in runnables passed to ThreadUtils.execute. isPlaying reports whether a tone id is set, from
 * playTone until stopTone, not whether sound is audible.
 */
package com.cylevel.youchat.call;

import android.util.Log;

import com.cylevel.youchat.util.ThreadUtils;

public class ToneManager {
    private int currentToneId = -1;
    private CallTone currentTone;

    private synchronized void playTone(final int toneId) {
        // Asking for the id already set does nothing, so repeated calls do not restart the tone.
        if (currentToneId == toneId) {
            Log.d("ToneManager", "Already playing tone wit id " + toneId);
            return;
        }
        currentToneId = toneId;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Any earlier tone is stopped before the new one is created, so only one tone is
                // held at a time.
                if (currentTone != null) {
                    currentTone.stop();
                }
                currentTone = CallTone.Factory.create(toneId);
                currentTone.play();
            }
        });

    }

    public synchronized boolean isPlaying() {
        return currentToneId != -1;
    }

    public void playCallWaitingTone() {
        playTone(3);
    }

    public void playRingingTone() {
        playTone(10);
    }

    public void playPromptTone() {
        playTone(2);
    }

    public void playBusyTone() {
        playTone(4);
    }

    public synchronized void stopTone() {
        // -1 marks no tone, so a later playTone with any id, including the last one, plays again.
        currentToneId = -1;
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (currentTone != null) {
                    currentTone.stop();
                }
            }
        });

    }
}
