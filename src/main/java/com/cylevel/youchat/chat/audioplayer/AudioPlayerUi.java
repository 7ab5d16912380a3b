/*
 * Builds and updates the audio player shown in a bottom sheet dialog, driving it from a
 * MediaControllerCompat. show() stores the controller, creates a fresh dialog and calls refresh().
 * refresh() inflates the layout when needed through ensureAudioView and createAudioView, copies
 * the controller's metadata and playback state into the views with updateViews, and wires the play
 * button. The dialog and views are held only through weak references: a cleared reference is
 * skipped, while one never created raises NullPointerException. The seeking flag, set while the
 * user drags the seek bar, stops updates from moving it.
 */
package com.cylevel.youchat.chat.audioplayer;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The user interface of the audio player.
 */
public final class AudioPlayerUi {
    /**
     * Replaced on each show() call; ensureAudioView places a newly inflated view into whatever
     * dialog this still holds.
     */
    public WeakReference<BottomSheetDialog> bottomSheet;
    private WeakReference<View> audioView;
    /**
     * Cleared by show() so the next refresh inflates a new view for the new dialog.
     */
    private boolean inflated;
    private WeakReference<TextView> titleView;
    private WeakReference<TextView> artistView;
    private WeakReference<ImageButton> playButtonView;
    private WeakReference<SeekBar> seekBarView;
    private WeakReference<TextView> durationTextView;
    private WeakReference<TextView> progressTextView;
    /**
     * True between the user touching and releasing the seek bar; while set, updateViews leaves the
     * bar's max and progress alone so it does not jump under the finger.
     */
    private boolean seeking;
    /**
     * Must be set before refresh() or any seek-bar or button action, since these call through it
     * without a null check.
     */
    public MediaControllerCompat controller;

    /**
     * Gets a view of the audio player from the given context.
     * @param context The context of the caller.
     * @param metadata The media meta data.
     * @param playbackState The playback state of the media.
     * @return The inflated {@link View}.
     */
    private View ensureAudioView(Context context, MediaMetadataCompat metadata,
                              PlaybackStateCompat playbackState) {
        // Inflates when show() has reset the flag or the earlier view has been collected;
        // otherwise the existing view is reused.
        if(!inflated || audioView == null
                || audioView.get() == null) {
            View view = createAudioView(context, metadata, playbackState);
            audioView = new WeakReference<>(view);
            inflated = true;

            BottomSheetDialog bottomSheetDialog = bottomSheet.get();
            if(bottomSheetDialog != null) {
                // If the dialog is already gone, the view is built but placed in no dialog.
                bottomSheetDialog.setContentView(view);
            }
        }

        return Objects.requireNonNull(audioView.get());
    }

    /**
     * Configures the views of the player.
     * @param metadata The media meta data.
     * @param playbackState The playback state of the media.
     */
    private void updateViews(MediaMetadataCompat metadata,
                             PlaybackStateCompat playbackState) {
        // Updates the UI according to meta and playbackState
        if(titleView != null) {
            TextView titleView = this.titleView.get();
            if(titleView != null) {
                titleView.setText(metadata.getString(MediaMetadataCompat
                        .METADATA_KEY_TITLE));
            }
        } else {
            throw new NullPointerException("titleView must be initialized");
        }

        if(artistView != null) {
            TextView artistView = this.artistView.get();
            if(artistView != null) {
                artistView.setText(metadata.getString(MediaMetadataCompat
                        .METADATA_KEY_ARTIST));
            }
        } else {
            throw new NullPointerException("artistView must be initialized");
        }

        int icon;
        // Only PLAYING gets the pause icon; paused, stopped and any other state show play.
        if(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            icon = R.drawable.ic_pause;
        } else {
            icon = R.drawable.ic_play;
        }
        if(playButtonView != null) {
            ImageButton playButtonView = this.playButtonView.get();
            if(playButtonView != null) {
                playButtonView.setImageResource(icon);
            }
        } else {
            throw new NullPointerException("playButtonView must be initialized");
        }

        // Duration is in milliseconds, the same unit the seek bar uses, so its progress maps
        // straight onto positions for seekTo.
        long duration = metadata.getLong(
                MediaMetadataCompat.METADATA_KEY_DURATION
        );
        if(!seeking) {
            if(seekBarView != null) {
                SeekBar seekBarView = this.seekBarView.get();
                if(seekBarView != null) {
                    seekBarView.setMax((int) duration);
                }
            } else {
                throw new NullPointerException("seekBarView must be initialized");
            }
        }

        long minutes;
        String seconds;
        String mins;

        // Splits milliseconds into whole minutes and leftover seconds: 125000 ms gives 2 minutes,
        // then 125000 - 120000 = 5000 ms, which is 5 seconds, padded to "2:05". Minutes are not
        // capped, so 3660000 ms shows as "61:00".
        minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        mins = String.valueOf(minutes);
        seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(
                duration - (minutes*60000))
        );
        if(seconds.length() == 1) {
            seconds = "0" + seconds;
        }

        if(durationTextView != null) {
            TextView durationTextView = this.durationTextView.get();
            if(durationTextView != null) {
                durationTextView.setText(mins + ":" + seconds);
            }
        } else {
            throw new NullPointerException("durationTextView must be initialized");
        }

        // The playback state reports its position in milliseconds, the same unit as the bar's max.
        long position = playbackState.getPosition();
        if(!seeking) {
            if(seekBarView != null) {
                SeekBar seekBarView = this.seekBarView.get();
                if(seekBarView != null) {
                    seekBarView.setProgress((int)position);
                }
            } else {
                throw new NullPointerException("seekBarView must be initialized");
            }
        }

        // Same formatting as the duration: 59999 ms gives 0 minutes and 59 whole seconds, shown as
        // "0:59".
        minutes = TimeUnit.MILLISECONDS.toMinutes(position);
        mins = String.valueOf(minutes);
        seconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(
                position - (minutes * 60000))
        );
        if(seconds.length() == 1) {
            seconds = "0" + seconds;
        }

        if(progressTextView != null) {
            TextView progressTextView = this.progressTextView.get();
            if(progressTextView != null) {
                progressTextView.setText(mins + ":" + seconds);
            }
        } else {
            throw new NullPointerException("progresTextView must be initialized");
        }
    }

    /**
     * Sets the same flag that the seek bar's touch handlers set, for callers outside this class.
     */
    public static final void setSeeking(AudioPlayerUi audioPlayerUi, boolean set) {
        audioPlayerUi.seeking = set;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private View createAudioView(Context context,
                                        MediaMetadataCompat metadata,
                                        PlaybackStateCompat playbackState){
        LayoutInflater inflater = LayoutInflater.from(context);
        // With no parent passed, the layout root's own size parameters are dropped, which is why
        // explicit layout params are set below.
        View view = inflater.inflate(R.layout.layout_audio_player, null);
        titleView = new WeakReference(view.findViewById(R.id.title));
        artistView = new WeakReference(view.findViewById(R.id.artist));
        playButtonView = new WeakReference(view.findViewById(R.id.play_button));
        seekBarView = new WeakReference(view.findViewById(R.id.seekBar));

        if(seekBarView != null) {
            SeekBar seekBarView = this.seekBarView.get();
            if(seekBarView != null) {
                seekBarView.setOnSeekBarChangeListener(new SeekBar
                        .OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        //nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Clears seeking before the seek so the next updateViews can move the bar
                        // again; the progress is in milliseconds because the bar's max is the
                        // duration.
                        seeking = false;
                        controller.getTransportControls().seekTo(seekBar.getProgress());
                    }
                });
            }
        } else {
            throw new NullPointerException("seekBarView must be initialized");
        }

        durationTextView = new WeakReference(view.findViewById(R.id.total_duration));
        progressTextView = new WeakReference(view.findViewById(R.id.progress_time));
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(view, "view");
        // Full width and a fixed height of 150 dp, converted to pixels for this device.
        view.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, (int) DeviceUtils.dpToPx(150)
        ));
        return view;
    }

    /**
     * The current controller of the audio playback.
     */
    public final MediaControllerCompat getController() {
        // Throws instead of returning null when show() has not yet supplied a controller.
        MediaControllerCompat controller = this.controller;
        if(controller == null) {
            throw new NullPointerException("controller must be initialized");
        }
        return controller;
    }

    /**
     * Makes sure the player view exists and shows the controller's current
     * metadata and playback state.
     * @param context The context used to inflate the player view.
     */
    public final void refresh(Context context) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        MediaMetadataCompat metadata = controller.getMetadata();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(metadata, "controller.metadata");
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(playbackState, "controller.playbackState");

        // The returned view is not used here; the call only guarantees that the views exist and
        // the weak references are filled before updateViews reads them.
        ensureAudioView(context, metadata, playbackState);

        // Metadata and state are read again after inflation, so updateViews gets the controller's
        // values as of this point.
        metadata = controller.getMetadata();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(metadata, "controller.metadata");
        playbackState = controller.getPlaybackState();
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(playbackState, "controller.playbackState");
        updateViews(metadata, playbackState);

        if(playButtonView != null) {
            ImageButton playButton = playButtonView.get();
            if(playButton != null) {
                // Each refresh installs a new listener, replacing the previous one on the same
                // button.
                playButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // Reads the state at click time rather than using the values
                                // captured above, so the button acts on the session's current
                                // state.
                                int state = controller.getPlaybackState().getState();
                                if(state == PlaybackStateCompat.STATE_PLAYING) {
                                    controller.getTransportControls().pause();
                                } else {
                                    controller.getTransportControls().play();
                                }
                            }
                        }
                );
            }
        } else {
            throw new NullPointerException("playButtonView must be initialized");
        }
    }

    /**
     * Shows the user interface of the audio player.
     * @param context The application context, to inflate() resources from.
     * @param controller The media controller that the player's controls act on.
     */
    @SuppressWarnings("unchecked")
    public final void show(Context context, MediaControllerCompat controller) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(context, "context");
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(controller, "controller");
        // Stored first because refresh reads metadata and playback state through it.
        this.controller = controller;
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheet = new WeakReference(bottomSheetDialog);
        // Forces ensureAudioView to inflate a new view, since the old one was placed in the
        // previous dialog.
        inflated = false;

        refresh(context);

        if(bottomSheetDialog != null) {
            bottomSheetDialog.show();
        }
    }
}
