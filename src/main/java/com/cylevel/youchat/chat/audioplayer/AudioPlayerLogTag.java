package com.cylevel.youchat.chat.audioplayer;

/**
 * The log tag of the audio player service.
 */
public final class AudioPlayerLogTag {
    /**
     * One shared tag, so the service's log lines can be filtered together.
     */
    private static final String TAG = "AudioPlayerService";

    public final static String getTag() {
        return TAG;
    }
}
