/*
 * Display contract for the audio player bar: show it with a media controller, flip the play/pause
 * icon, and dismiss it.
 */
package com.cylevel.youchat.chat;

import android.support.v4.media.session.MediaControllerCompat;

public interface AudioPlayerView {
    void show(boolean isPlaying, MediaControllerCompat mediaController,
      AudioPlayerActions audioPlayerActions);

    void showPlay();

    void showPause();

    void dismiss();
}
