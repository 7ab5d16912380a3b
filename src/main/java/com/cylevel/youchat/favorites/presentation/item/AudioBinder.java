/*
 * Binds an audio favorite row and plays its audio inside the send dialog that a tap opens. The
 * dialog's MediaPlayer is prepared asynchronously, and until onPrepared installs the real
 * play/pause listener, pressing play only records startWhenPrepared. While audio plays, a
 * background thread asks progressHandler once a second to refresh the seek bar and time labels.
 * Dragging the seek bar maps its 0 to 100 range onto the track's milliseconds. Dismissing the
 * dialog releases the player and clears the handler, thread and opening flag, so each opening
 * starts with a fresh player.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.holder.AudioViewHolder;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.IOException;

class AudioBinder extends FavoriteBinder implements SeekBar.OnSeekBarChangeListener {

    private static final String tag = AudioBinder.class.getSimpleName();

    private MediaPlayer player = null;

    private TextView totalTimeView;

    private TextView currentTimeView;

    /**
     * Volatile because the progress thread reads it on each loop to decide whether to keep
     * ticking.
     */
    private volatile boolean playing = false;

    /**
     * Volatile because the progress thread reads it while the dismiss listener may set it to null;
     * ticks are skipped while it is null.
     */
    private volatile Handler progressHandler = null;

    private AudioViewHolder holder;

    private Thread progressThread = null;

    private ImageButton playButton = null;

    /**
     * True between the start and end of a touch drag on the seek bar; progress changes only seek
     * in that window, and onCompletion does nothing during it.
     */
    private boolean seeking = false;

    /**
     * Stops a second tap from opening another dialog until the current one is dismissed.
     */
    private boolean opening = false;

    /**
     * Set when the play button is pressed before the player is prepared. onPrepared starts playback.
     */
    private boolean startWhenPrepared = false;

    /**
     * Set in onPrepared and refreshed by each progress tick, so it is 0 until preparation completes.
     */
    private int durationMs;

    private FavoritesViewModel viewModel;

    /**
     * When empty, the row's play button opens the dialog and asks for playback; otherwise this
     * binder gives that button no listener.
     */
    private String sourceId;

    AudioBinder(AudioViewHolder holder, String sourceId) {
        super(holder);
        this.holder = holder;
        this.sourceId = sourceId;
    }

    @Override
    public void bindItem(final Favorite favorite, final boolean selectMode) {
        super.bindItem(favorite, selectMode);

        viewModel = FavoriteSendDialog.obtainViewModel(holder.itemView.getContext());

        holder.itemView.setOnClickListener(createSelectListener(favorite, selectMode));

        if (StringUtils.isEmpty(sourceId)) {
            holder.playButton.setOnClickListener(createPreviewListener(favorite));
        }
    }

    private View.OnClickListener createSelectListener(Favorite favorite, boolean selectMode) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // In select mode a tap toggles the checkbox and reports the favorite as selected
                // instead of opening the dialog.
                if (selectMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    ThreadUtils.execute(() -> viewModel.selectItem(favorite));
                    return;
                }

                if (opening) {
                    return;
                }

                opening = true;

                Context context = v.getContext();

                showDialog(context, favorite);
            }
        };
    }

    private View.OnClickListener createPreviewListener(Favorite favorite) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (opening) {
                    return;
                }

                opening = true;

                Context context = v.getContext();

                showDialog(context, favorite);

                // Requests playback through the listener that setupDialog bound to the dialog's play
                // button; playback starts once the player is prepared.
                playButton.performClick();
            }
        };
    }

    private void showDialog(Context context, Favorite favorite) {

        // A new Dialog is made each time. The send dialog fills it, and the audio layout is
        // inflated into its stub before the player views are looked up.
        Dialog dialog = new Dialog(context);

        FavoriteSendDialog.showSendDialog(context, dialog, sourceId, favorite);

        ViewStub stub = dialog.findViewById(R.id.layout_stub);

        stub.setLayoutResource(R.layout.dialog_favorites_audio_type);

        stub.inflate();

        setupDialog(dialog, favorite);

        dialog.show();
    }

    private void setupDialog(Dialog dialog, Favorite favorite) {

        playButton = dialog.findViewById(R.id.dialog_favorites_audio_play_button);

        playButton.setOnClickListener(null);

        totalTimeView = dialog.findViewById(R.id.dialog_favorites_audio_total_time);

        currentTimeView = dialog.findViewById(R.id.dialog_favorites_audio_current_time);

        SeekBar seekBar = dialog.findViewById(R.id.dialog_favorites_audio_progress);

        // The seek bar stays disabled until onPrepared, so no seek can reach an unprepared player.
        seekBar.setEnabled(false);

        currentTimeView.setText("0");

        preparePlayer(dialog.getContext(), favorite, seekBar);

        attachSeekBar(seekBar);

        // A handler is created only when none exists. Dismiss sets it to null, so the next dialog
        // gets a handler tied to its own seek bar. new Handler() binds to the looper of the
        // calling thread, which here is the thread handling the click.
        if (progressHandler == null) {

            progressHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case 3:

                            if (player == null) {
                                return;
                            }

                            int pos = player.getCurrentPosition();

                            durationMs = player.getDuration();

                            // A zero duration returns early, which avoids dividing by zero before
                            // the track length is known.
                            if (durationMs == 0) {
                                return;
                            }

                            // Example: at 45,000 ms of a 180,000 ms track, 45,000 * 100 / 180,000
                            // gives 25. The product is int math, so it stays in range only up to
                            // 21,474,836 ms of position.
                            int progress = pos * 100 / durationMs;
                            progress = Math.max(progress, 0);

                            seekBar.setProgress(progress);

                            // A 180,000 ms track shows /180s; a negative duration is clamped to
                            // /0s.
                            int total = player.getDuration() / 1000; // seconds
                            total = Math.max(total, 0);

                            totalTimeView.setText("/" + total + "s");

                            total = player.getCurrentPosition() / 1000; // seconds
                            total = Math.max(total, 0);

                            currentTimeView.setText(String.valueOf(total));

                            break;
                    }
                }
            };
        }

        startWhenPrepared = false;
        // Until preparation finishes, pressing play only records the request; onPrepared then
        // replaces this listener through bindPlayButton.
        playButton.setOnClickListener(v -> startWhenPrepared = true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Release runs only when a player exists; opening is cleared in every case, so the
                // row can open a dialog again.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }

                    // Nulling the player, handler and thread makes the next setupDialog create
                    // fresh ones, and setting playing to false ends the progress thread's loop.
                    player.release();
                    player = null;
                    progressThread = null;
                    progressHandler = null;
                    playing = false;
                    playButton.setOnClickListener(null);
                }

                opening = false;
            }
        });
    }

    private void preparePlayer(Context context, Favorite favorite, SeekBar seekBar) {

        try {

            String url = favorite.toSnapshot().getUrl();

            // An existing player is kept as it is; the dismiss listener nulls it, so a new dialog
            // normally creates one here.
            if (player == null) {

                player = new MediaPlayer();

                if (url.toLowerCase().startsWith("https://")) {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(url);
                } else {
                    player.setDataSource(context, Uri.parse(url));
                }

                player.prepareAsync();

                // The offline warning is only a toast; preparation has already been requested and
                // continues regardless.
                if (!NetworkUtil.isNetworkConnected()) {

                    Toast.makeText(
                            context,
                            R.string.message_internet_connection_offline,
                            Toast.LENGTH_SHORT
                    ).show();
                }

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Only from this point does the play button toggle playback, and the seek
                        // bar and total time become usable.
                        bindPlayButton();
                        seekBar.setEnabled(true);
                        durationMs = player.getDuration();
                        int total = player.getDuration() / 1000; // seconds
                        total = Math.max(total, 0);
                        totalTimeView.setText("/" + total + "s");
                        // A press made during preparation is replayed once through the new
                        // listener, which starts playback.
                        if (startWhenPrepared) {
                            startWhenPrepared = false;
                            playButton.performClick();
                        }
                    }
                });

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener. resetPlayer removes the play button's
                        // listener, so play does nothing until the dialog is reopened.
                        resetPlayer();
                        return true;
                    }
                });
            }
        } catch (IOException e) {
            Log.e(tag, "Something went wrong while playing audio from favorites send dialog.", e);
            Toast.makeText(context, "Unable to play this audio.", Toast.LENGTH_SHORT).show();
        }
    }

    private void attachSeekBar(SeekBar seekBar) {

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // A completion during a drag is ignored, so the reset below does not undo the seek
                // in progress.
                if (seeking) {
                    return;
                }

                if (player.isPlaying()) {
                    player.stop();
                    player.reset();
                }
                // Setting playing to false ends the progress thread, and nulling progressThread
                // lets the next play start a new one.
                playing = false;
                progressThread = null;
                seekBar.setProgress(0);
                currentTimeView.setText("0");
                playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
            }
        });

        seekBar.setOnSeekBarChangeListener(this);
    }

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

                if (playing || player == null) {

                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }

                    playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
                    playing = false;
                    // The old thread stops by itself once it sees playing false, within about a
                    // second.
                    progressThread = null;
                } else {

                    player.start();
                    playing = true;
                    playButton.setImageResource(R.drawable.ic_favorite_audio_pause_button);

                    // Only one progress thread is started per play session; pausing or completion
                    // sets the field back to null.
                    if (progressThread == null) {
                        // Asks the handler once a second to refresh the progress views.
                        progressThread = new Thread() {

                            public void run() {

                                try {

                                    while (playing) {

                                        // Read into a local once per tick, because the dismiss
                                        // listener can null the field between the check and the
                                        // send.
                                        Handler handler = progressHandler;
                                        if (handler != null) {
                                            Message msg = new Message();
                                            msg.what = 3;
                                            handler.sendMessage(msg);
                                        }
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    Log.e(tag, e.getMessage(), e);
                                }
                            }
                        };

                        progressThread.start();
                    }
                }
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Changes made outside a drag, such as the handler's setProgress ticks, are ignored here.
        if (seeking) {

            if (player == null) {
                return;
            }

            // Dividing first drops the remainder: a 180,050 ms track gives 1,800 ms per step, so
            // progress 25 seeks to 45,000 ms and the label shows 45.
            int pos = durationMs / 100 * progress;
            pos = Math.max(pos, 0);
            player.seekTo(pos);
            currentTimeView.setText(String.valueOf((pos / 1000)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seeking = false;

        // Playback resumes after a drag only if it was playing before; a paused player stays
        // paused at the new position.
        if (playing && player != null) {
            player.start();
        }
    }
}
