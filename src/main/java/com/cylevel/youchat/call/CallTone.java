package com.cylevel.youchat.call;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * One call progress tone, played on the voice call stream. Ids: 10 ring back while the callee is
 * being called (repeats until stopped), 3 waiting for the connection, 2 call ended, 4 declined or
 * not answered.
 */
public class CallTone {

    private final int toneType;
    private final int durationMs;
    private ToneGenerator generator;

    private CallTone(int toneType, int durationMs) {
        this.toneType = toneType;
        this.durationMs = durationMs;
    }

    public synchronized void play() {
        try {
            generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            generator.startTone(toneType, durationMs);
        } catch (RuntimeException e) {
            // The tone generator can't be had while another app holds the audio
            Log.w("SdpObserver2", "Unable to play tone " + toneType, e);
            generator = null;
        }
    }

    public synchronized void stop() {
        if (generator != null) {
            generator.stopTone();
            generator.release();
            generator = null;
        }
    }

    public static class Factory {

        public static CallTone create(int toneId) {
            switch (toneId) {
                case 10:
                    return new CallTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
                case 3:
                    return new CallTone(ToneGenerator.TONE_SUP_CALL_WAITING, -1);
                case 4:
                    return new CallTone(ToneGenerator.TONE_SUP_BUSY, 2000);
                case 2:
                default:
                    return new CallTone(ToneGenerator.TONE_PROP_PROMPT, 500);
            }
        }
    }
}
