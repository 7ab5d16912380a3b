/*
 * Callbacks the inline audio player bar fires when its play/pause or dismiss button is tapped.
 */
package com.cylevel.youchat.chat;

public interface AudioPlayerActions {
    void onPlayPause();
    void onDismiss();
}
