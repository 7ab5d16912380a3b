/*
 * Shows a saved audio item in the reply widget and, when the preview becomes primary, opens a
 * dialog that plays it with a seek bar and elapsed and total seconds. showDialog inflates the
 * audio layout and calls initDialog, which starts preparing one MediaPlayer in the background,
 * installs completion and seek listeners and creates a Handler. The play button is wired only once
 * onPrepared fires. While audio plays, a background thread posts message code 3 every second, and
 * the Handler turns the player position into a seek bar percentage and a seconds label. The
 * callbacks share the playing, seeking, player, progressThread and progressHandler fields, and
 * dismissing the dialog releases the player and clears them.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <p>Used to display a favorite audio item in the reply widget.
 */
public class FavoriteAudioPreview extends BasePreview<MediaGroupMessage> implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = FavoriteAudioPreview.class.getSimpleName();

    // dialog
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; onProgressChanged seeks only
     * while it is set, and completion is ignored while it is set.
     */
    private boolean seeking;

    // player
    private int durationMs;
    /**
     * Controls the progress thread's loop, so clearing it lets that thread exit after its current
     * one-second sleep.
     */
    private boolean playing = false;
    private Handler progressHandler = null;
    /**
     * Cleared wherever playback stops, so the next press of play creates a new progress thread.
     */
    private Thread progressThread = null;
    private MediaPlayer player = null;
    private ImageButton playButton = null;


    /**
     * Registers this preview as the host's action listener, so host actions are routed here.
     */
    protected FavoriteAudioPreview(MessageViewHolder host, VCardLoader contactService) {
        super(host, contactService);
        host.setActionListener(this);
    }

    private void initDialog(Dialog audioDialog, MediaItem mediaItem) {
        playButton = audioDialog.findViewById(R.id.dialog_favorites_audio_play_button);
        // Leaves the button inert until onPrepared calls bindPlayButton, so it cannot start an
        // unprepared player.
        playButton.setOnClickListener(null);
        totalTimeView = audioDialog.findViewById(R.id.dialog_favorites_audio_total_time);
        currentTimeView = audioDialog.findViewById(R.id.dialog_favorites_audio_current_time);

        SeekBar seekBar = audioDialog.findViewById(R.id.dialog_favorites_audio_progress);
        // Stays disabled until onPrepared, because onProgressChanged needs durationMs from a
        // prepared player.
        seekBar.setEnabled(false);
        currentTimeView.setText("0");

        // bindSeekListeners calls methods on player directly, so preparePlayer must run first to
        // create it.
        preparePlayer(audioDialog.getContext(), mediaItem, seekBar);
        bindSeekListeners(seekBar);

        // Created only when none exists; the dismiss listener nulls it, so each new dialog session
        // gets a fresh Handler.
        if (progressHandler == null) {
            progressHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 3 && player != null) {
                        int sec = player.getCurrentPosition();
                        durationMs = player.getDuration();
                        if (durationMs == 0)
                            return; // track not loaded

                        // Converts the position to a percentage of the seek bar, e.g. 30000 ms of
                        // 120000 ms gives 30000*100/120000 = 25.
                        int progress = Math.max(sec * 100 / durationMs, 0);
                        seekBar.setProgress(progress);

                        // Integer division truncates to whole seconds, e.g. 125400 ms shows
                        // "/125s".
                        int totalSec = Math.max(player.getDuration() / 1000, 0);
                        totalTimeView.setText("/" + totalSec + "s");

                        // display player's current time
                        int currentSec = Math.max(player.getCurrentPosition() / 1000, 0);
                        currentTimeView.setText(String.valueOf(currentSec));
                    }
                }
            };
        }

        // The play button is bound in onPrepared, once the player can start.

        audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops and releases the native player on dismiss and clears the shared fields, so
                // the next dialog starts from scratch.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    player = null;
                    progressThread = null;
                    progressHandler = null;

                    playing = false;
                    // Unbinds the button so a lingering view cannot act on the released, nulled
                    // player.
                    playButton.setOnClickListener(null);
                }
            }
        });
    }

    private void preparePlayer(Context ctx, MediaItem mediaItem, SeekBar seekBar) {
        try {
            if (player == null) {
                player = new MediaPlayer();

                // Uses the getMimeType value as a local file path when it is non-empty and such a
                // file exists; otherwise it falls back to getUrl.
                String itemUrl = mediaItem.getMimeType();
                if (StringUtils.isNullOrEmpty(itemUrl) || !new File(itemUrl).exists()) {
                    itemUrl = mediaItem.getUrl();
                }

                // The case-insensitive test treats only https addresses as streams; any other
                // value, including http, is opened as a local file.
                if (itemUrl.toLowerCase().startsWith("https://")) {
                    // remote audio file
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(itemUrl);
                } else {
                    // local audio file
                    player.setDataSource(ctx, Uri.fromFile(new File(itemUrl)));
                }

                // Returns at once; the onPrepared listener below finishes setup when loading
                // completes.
                player.prepareAsync();

                // The offline toast is only a warning; preparation still goes ahead.
                if (!NetworkUtil.isNetworkConnected()) {
                    Toast.makeText(ctx, R.string.message_internet_connection_offline, Toast.LENGTH_SHORT).show();
                }

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        bindPlayButton();
                        // Stores the duration here so seeking works before the first progress tick
                        // arrives.
                        durationMs = player.getDuration();
                        seekBar.setEnabled(true);

                        int totalSec = Math.max(player.getDuration() / 1000, 0);
                        totalTimeView.setText("/" + totalSec + "s");
                    }
                });

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener.
                        resetPlayer();
                        return true;
                    }
                });
            }
        } catch (IOException e) {
            // If setDataSource throws, player stays non-null but is never prepared, so the play
            // button remains unbound.
            Log.e(TAG, "Something went wrong while playing audio from favorites send dialog.", e);
        }
    }

    private void bindSeekListeners(SeekBar seekBar) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion is ignored while a drag is in progress, so the UI does not reset
                // under the user's finger.
                if (seeking) {
                    // ignore completion while the user is seeking
                    return;
                }

                if (player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
                // Clearing playing ends the progress thread's loop, and the UI returns to its
                // start state with progress 0 and the play icon.
                playing = false;
                progressThread = null;
                seekBar.setProgress(0);
                currentTimeView.setText("0");
                playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
            }
        });
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Called from onError; it unbinds the button so a failed player cannot be restarted, pauses
     * instead of releasing, and leaves release to the dismiss listener.
     */
    private void resetPlayer() {
        playButton.setOnClickListener(null);

        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }

        playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
        playing = false;

        totalTimeView.setText("/0s");
        currentTimeView.setText("0");
        progressThread = null;
    }

    private void bindPlayButton() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle: if audio is playing, or there is no player, the button pauses
                // and resets the icon instead of starting.
                if (playing || player == null) {
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
                    playing = false;
                    progressThread = null;
                    return;
                }

                player.start();
                playing = true;
                playButton.setImageResource(R.drawable.ic_favorite_audio_pause_button);

                // A new thread is started only when none is recorded.
                if (progressThread == null) {
                    progressThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                while (playing) {
                                    if (progressHandler != null) {
                                        Message msg = new Message();
                                        msg.what = 3;

                                        // Each message triggers one UI refresh in progressHandler
                                        // on the thread that created it, and the one-second sleep
                                        // sets the refresh rate.
                                        progressHandler.sendMessage(msg);
                                        Thread.sleep(1000);
                                    }
                                }
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    };
                    progressThread.start();
                }
            }
        });
    }

    void showDialog(Dialog dialog, MediaGroupMessage msg) {
        super.showDialog(dialog, msg);

        List<MediaItem> mediaItems = msg.getItems();
        // With no items, the method returns after the base setup and the dialog is never shown.
        if (mediaItems.size() < 1) {
            return;
        }

        MediaItem mediaItem;
        // Only the first item of the group is played.
        mediaItem = mediaItems.get(0);

        mediaItem.getUrl();

        // init specific dialog view
        ViewStub stub = dialog.findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.dialog_favorites_audio_type);
        // A ViewStub can inflate only once, so each dialog instance passes through here a single
        // time.
        stub.inflate();

        initDialog(dialog, mediaItem);

        dialog.show();
    }

    @Override
    public void onPrimaryChanged(Fragment parentFragment, MediaGroupMessage primaryValue, boolean uiIgnoreState) {
        super.onPrimaryChanged(parentFragment, primaryValue, uiIgnoreState);

        // Builds a new Dialog from the fragment's context only when uiIgnoreState is false and
        // that context exists.
        if (uiIgnoreState == false
                && parentFragment.getContext() != null) {
            Dialog restoreDialog = new Dialog(parentFragment.getContext());
            showDialog(restoreDialog, primaryValue);
            restoreDialog.show();
        }
    }

    @Override
    public void bind(MediaGroupMessage msg) {
        super.bind(msg);
        // The reply widget shows a fixed audio icon and label rather than any details of the item.
        host.replyImagePreview.setImageResource(R.drawable.ic_favorites_audio_icon);
        host.replyImagePreview.setVisibility(View.VISIBLE);
        host.messagePreview.setText(R.string.favorites_tab_audio);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags move the player; the Handler's own setProgress calls arrive while
        // seeking is false and are ignored here.
        if (!(seeking && player != null)) {
            return;
        }

        // Maps the percentage back to milliseconds, e.g. 120000/100 = 1200, times 25 gives 30000
        // ms.
        int newPosition = Math.max((durationMs / 100) * progress, 0);
        player.seekTo(newPosition);

        // update player's current time
        currentTimeView.setText(String.valueOf(newPosition / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;

        // Resumes playback from the new position only if the user had it playing before the drag.
        if (playing && player != null) {
            // continue playback from the new position
            player.start();
        }
    }

}
