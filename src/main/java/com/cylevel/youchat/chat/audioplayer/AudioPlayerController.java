/*
 * Connects an activity to the audio playback service through a media browser and keeps a player
 * view in step with the resulting media session. Calls must run in order: createBrowser, then
 * connect. Its onConnected builds a MediaControllerCompat from the session token, attaches it to
 * the activity, shows the view and registers ControllerCallback, and disconnect undoes the
 * registration and the connection. play() finds the controller through the activity, so it does
 * nothing before onConnected has attached one. The playRequested flag is shared between play() and
 * ControllerCallback, which starts playback once new metadata arrives.
 */
package com.cylevel.youchat.chat.audioplayer;

import android.content.ComponentName;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.cylevel.youchat.chat.AudioPlayerActions;
import com.cylevel.youchat.chat.AudioPlayerView;

/**
 * The controller for the audio service of the application.
 */
public final class AudioPlayerController {
    private final AppCompatActivity activity;
    private final AudioPlayerView playerView;
    private ControlsPresenter controlsPresenter;
    private final MediaBrowserCompat.ConnectionCallback connectionCallback;
    private final ControllerCallback controllerCallback;
    /**
     * Set by play() after playFromUri and cleared by onMetadataChanged once it has issued play(),
     * so a requested track is started only after its metadata arrives.
     */
    private boolean playRequested;
    /**
     * Null until createBrowser runs; connect and disconnect call through it without a check, so
     * createBrowser must come first.
     */
    private MediaBrowserCompat mediaBrowser;

    public AudioPlayerController(AppCompatActivity activity,
                                 AudioPlayerView playerView) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(activity, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(playerView, "view");
        this.activity = activity;
        this.playerView = playerView;
        this.connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                MediaBrowserCompat mediaBrowser = AudioPlayerController.this.mediaBrowser;
                MediaSessionCompat.Token token = mediaBrowser.getSessionToken();

                MediaControllerCompat controller;
                try {
                    controller = new MediaControllerCompat(
                            AudioPlayerController.this.activity, token
                    );
                } catch (RemoteException e) {
                    // The service's session went away between connecting and this call.
                    Log.d("AudioPlayerController", "onConnected: ", e);
                    return;
                }

                // Rebuilt on every connection, so the view's play, pause and dismiss actions go to
                // the current controller.
                controlsPresenter = new ControlsPresenter(controller);

                // Attaching the controller to the activity is what lets play() and disconnect()
                // look it up later with getMediaController.
                MediaControllerCompat.setMediaController(AudioPlayerController.this.activity, controller);

                PlaybackStateCompat state = controller.getPlaybackState();
                kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(state, "controller.playbackState");
                // A paused session still counts here, so the view shows for PAUSED as well as
                // PLAYING; STOPPED or NONE gives false.
                boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING
                        || state.getState() == PlaybackStateCompat.STATE_PAUSED;

                playerView.show(playing, controller, controlsPresenter);
                // The callback's handlers call through its controller, so the controller is set
                // before registration.
                controllerCallback.setController(controller);
                controller.registerCallback(controllerCallback);
            }

            @Override
            public void onConnectionSuspended() {
                Log.d("AudioPlayerController", "onConnectionSuspended: ");
            }

            @Override
            public void onConnectionFailed() {
                Log.d("AudioPlayerController", "onConnectionFailed: ");
            }
        };

        this.controllerCallback = new ControllerCallback();
    }

    public final void createBrowser() {
        // Targets the service by its class; connectionCallback receives the outcome of the later
        // connect().
        this.mediaBrowser = new MediaBrowserCompat(activity,
                new ComponentName(activity, AudioPlaybackService.class),
                connectionCallback,
                null /* optional Bundle */);
    }

    public final void play(Uri media) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(media, "media");
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if(controller != null) {
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            if (controls != null) {
                // Bundle.EMPTY sends the request with no extra options.
                controls.playFromUri(media, Bundle.EMPTY);
                playRequested = true;
            }
        }
    }

    public final void routeVolume() {
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public final void connect() {
        mediaBrowser.connect();
    }

    public final void disconnect() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        if (controller != null) {
            // Unregistering first means later metadata and state changes from this controller no
            // longer reach the view.
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    /**
     * Keeps the player view in sync with the media controller's metadata and
     * playback state.
     */
    private final class ControllerCallback extends MediaControllerCompat.Callback {
        public MediaControllerCompat controller;

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(metadata, "metadata");
            // Any metadata change means a track is loaded, so the view is shown as active with the
            // current presenter.
            playerView.show(true, controller, controlsPresenter);

            if(playRequested) {
                // Completes a pending play() request; clearing the flag keeps later metadata
                // updates from restarting playback.
                controller.getTransportControls().play();
                playRequested = false;
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) {
                return;
            }

            // The button offers the opposite action: PLAYING shows pause, PAUSED shows play, and
            // any other state, such as STOPPED, removes the view.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: {
                    playerView.showPause();
                    break;
                }
                case PlaybackStateCompat.STATE_PAUSED: {
                    playerView.showPlay();
                    break;
                }
                default: {
                    playerView.dismiss();
                }
            }
        }

        public final void setController(MediaControllerCompat controller) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(controller, "<set-?>");
            this.controller = controller;
        }
    }

    /**
     * Forwards the player's play, pause and dismiss actions to the
     * transport controls of the media controller.
     */
    private static final class ControlsPresenter implements AudioPlayerActions {
        private final MediaControllerCompat controller;

        public ControlsPresenter(MediaControllerCompat controller) {
            kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(controller, "controller");
            this.controller = controller;
        }

        @Override
        public void onPlayPause() {
            PlaybackStateCompat state = controller.getPlaybackState();
            kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(state, "controller.playbackState");
            // PLAYING is paused and PAUSED is resumed; any other state, for example NONE or
            // STOPPED, is sent stop rather than play.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: {
                    controller.getTransportControls().pause();
                    break;
                }
                case PlaybackStateCompat.STATE_PAUSED: {
                    controller.getTransportControls().play();
                    break;
                }
                default: {
                    controller.getTransportControls().stop();
                }
            }
        }

        @Override
        public void onDismiss() {
            controller.getTransportControls().stop();
        }
    }
}
