/*
 * Plays one audio Uri through a MediaPlayer and drives a layout holding a play button, a seek bar
 * and labels for elapsed and total seconds. setAudioAt releases any earlier player and records the
 * Uri and a pending seek offset. It then prepares the new player asynchronously; once prepared,
 * the play button is wired and the pending offset is applied. While playing, a background thread
 * sends message 3 about once a second to a Handler, which refreshes the seek bar percentage and
 * the labels. Dragging the seek bar seeks the player, and hide and stop release the player and
 * reset the controls.
 */
package com.cylevel.youchat.pdfpreviewer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.IOException;

/** The type Audio player view. */
class AudioPlayerView implements SeekBar.OnSeekBarChangeListener {
	private static final String TAG = AudioPlayerView.class.getSimpleName();
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set on play and cleared on pause, completion and teardown; the progress thread keeps looping
	 * only while it is true.
	 */
	private boolean playing = false;
	private Handler progressHandler = null;
	private Thread progressThread = null;
	private TextView totalTimeText, currentTimeText;
	private SeekBar progressBar;
	private ImageButton playButton;
	private RelativeLayout layout;
	private Uri uri;
	/**
	 * True while the user drags the seek bar; it makes onProgressChanged seek and makes
	 * onCompletion return early.
	 */
	private boolean tracking = false;
	/**
	 * Duration in milliseconds, refreshed by each progress tick; until the first tick it stays 0,
	 * so a seek before then maps to position 0.
	 */
	private int duration;
	/**
	 * Millisecond offset passed to setAudioAt; it is applied once the player is prepared, then
	 * zeroed.
	 */
	private int pendingSeek = 0;

	/** Instantiates a new Audio player view. */
	AudioPlayerView(RelativeLayout layout) {
		this.layout = layout;
		playButton = layout.findViewById(R.id.audio_play);
		totalTimeText = layout.findViewById(R.id.audio_total_time);
		currentTimeText = layout.findViewById(R.id.audio_current_time);
		progressBar = layout.findViewById(R.id.audio_progress);

		// The controls stay inert until onPrepared wires the play click.
		playButton.setOnClickListener(null);
		progressBar.setEnabled(false);
		currentTimeText.setText("0");
	}

	private void prepare(Context context, Uri uri) {
		try {
			// setAudioAt calls clearPlayer first, which nulls the player, so each new Uri gets a
			// fresh MediaPlayer.
			if (mediaPlayer != null)
				return;

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(context, uri);

			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(final MediaPlayer mp) {
					setupPlayClick();

					// The duration is in milliseconds, so 95400 shows as "/95s"; a negative
					// duration shows as 0.
					int totalSecondsDuration = Math.max(mediaPlayer.getDuration() / 1000, 0);
					totalTimeText.setText("/" + totalSecondsDuration + "s");

					seekToPending();
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// resetState keeps the player allocated; returning true marks the error as
					// handled, so the completion listener is not called for it.
					resetState();
					return true;
				}
			});
		} catch (IOException ex) {
			// hide runs clearPlayer, which releases the half-built player and leaves mediaPlayer
			// null for start to detect.
			Log.e(TAG, "Something went wrong while playing audio from favorites send dialog.", ex);
			hide();
		}
	}

	private void start(final Uri uri) {
		playButton.setOnClickListener(null);
		progressBar.setEnabled(false);
		currentTimeText.setText("0");

		prepare(layout.getContext(), uri);
		// The player is null here only when setDataSource failed and hide already tore it down.
		if (mediaPlayer == null)
			return;
		setupListeners();


		if (progressHandler == null) {
			// Created once per player and nulled by clearPlayer; it handles only what == 3 ticks
			// from the progress thread.
			progressHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.what == 3 && mediaPlayer != null) {
						final int currentPosition = mediaPlayer.getCurrentPosition();
						duration = mediaPlayer.getDuration();
						// Skips the tick rather than divide by zero before the duration is known.
						if (duration == 0) {
							return;
						}

						// Percent of the track played: 30000 ms of 120000 ms gives 25.
						int progress = Math.max(currentPosition * 100 / duration, 0);
						progressBar.setProgress(progress);

						int totalSecondsDuration = Math.max(mediaPlayer.getDuration() / 1000, 0);
						totalTimeText.setText("/" + totalSecondsDuration + "s");

						int currentSeconds = Math.max(mediaPlayer.getCurrentPosition() / 1000, 0);
						currentTimeText.setText(String.valueOf(currentSeconds));
					}
				}
			};
		}
	}

	/**
	 * Full teardown: the Uri is dropped even when no player exists, then the player is stopped,
	 * released and the controls reset.
	 */
	private void clearPlayer() {
		uri = null;
		if (mediaPlayer == null)
			return;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
		mediaPlayer = null;
		// Clearing the thread reference lets the next play start a new poll thread, while the old
		// loop ends because playing is false.
		progressThread = null;
		progressHandler = null;
		playing = false;
		playButton.setOnClickListener(null);
		playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
		totalTimeText.setText("/0s");
		currentTimeText.setText("0");
		progressBar.setEnabled(false);
		progressBar.setProgress(0);
	}

	/**
	 * Unlike clearPlayer, this keeps the MediaPlayer object and only pauses it.
	 */
	private void resetState() {
		uri = null;
		playButton.setOnClickListener(null);
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
		totalTimeText.setText("/0s");
		currentTimeText.setText("0");
		playing = false;
		progressThread = null;
	}

	private void seekToPending() {
		if (mediaPlayer == null) //Player may already be released.
			return;

		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				// A pending offset of 5000 ms seeks to 5 s and sets the label to "5".
				mediaPlayer.seekTo(pendingSeek);
				currentTimeText.setText(String.valueOf(pendingSeek / 1000));
				pendingSeek = 0;
			}
		});
	}

	private void setupPlayClick() {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same button toggles: a click while playing pauses instead.
				if (!playing && mediaPlayer != null) {
					progressBar.setEnabled(true);
					mediaPlayer.start();
					playing = true;
					playButton.setImageResource(R.drawable.ic_favorite_audio_pause_button);
					// One poll thread per play period; pausePlayback and completion null it so the
					// next start creates another.
					if (progressThread == null) {
						progressThread = new Thread() {
							@Override
							public void run() {
								try
								{
									while (playing) {
										if (progressHandler != null) {
											Message message = new Message();
											message.what = 3;
											progressHandler.sendMessage(message);
											Thread.sleep(1000);
										}
									}
								}
								catch (InterruptedException e) {
									Log.e(TAG, e.getMessage(), e);
								}
							}
						};
						progressThread.start();
					}
				} else {
					pausePlayback();
				}
			}
		});
	}

	private void setupListeners() {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// Completion is ignored while the user is dragging the seek bar.
				if (tracking) {
					return;
				}
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						mediaPlayer.reset();
					}
				}
				playing = false;
				progressThread = null;
				progressBar.setProgress(0);
				currentTimeText.setText("0");
				playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
			}
		});

		progressBar.setOnSeekBarChangeListener(this);
	}

	private void show() {
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Gets position.
	 *
	 * @return the position
	 */
	public int getPosition() {
		// Returns 0 when the view is hidden or no Uri is set; otherwise returns the player
		// position in milliseconds.
		if (layout.getVisibility() != View.VISIBLE || uri == null) {
			return 0;
		}
		final int currentPosition = mediaPlayer.getCurrentPosition();
		return currentPosition > -1 ? currentPosition : 0;
	}

	/**
	 * Sets audio.
	 *
	 * @param uri the uri
	 */
	public void setAudio(Uri uri) {
		setAudioAt(uri, 0);
	}

	/**
	 * Sets audio at.
	 *
	 * @param uri      the uri
	 * @param position the position
	 */
	public void setAudioAt(Uri uri, int position) {
		// Selecting the Uri already loaded does nothing, so playback is not restarted.
		if(this.uri != null && this.uri.equals(uri)){
			return;
		}

		// clearPlayer nulls this.uri, so the new Uri must be assigned after it.
		clearPlayer();
		this.uri = uri;
		this.pendingSeek = position;
		if (uri == null) {
			return;
		}
		start(uri);
		// Null here means preparation failed and the view was already hidden.
		if (mediaPlayer == null)
			return;
		show();
	}

	/**
	 * Gets uri string.
	 *
	 * @return the uri string
	 */
	public String getUriString() {
		if (layout.getVisibility() != View.VISIBLE) {
			return null;
		}
		// When the view is visible but no Uri is set, this yields the text "null".
		return String.valueOf(uri);
	}

	/**
	 * Hide.
	 */
	public void hide() {
		layout.setVisibility(View.GONE);
		clearPlayer();
	}

	/**
	 * Pause playback.
	 */
	public void pausePlayback() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		playButton.setImageResource(R.drawable.ic_favorite_audio_play_button);
		progressBar.setEnabled(false);
		playing = false;
		progressThread = null;
	}

	/**
	 * Stop.
	 */
	public void stop() {
		clearPlayer();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int inputProgress, boolean fromUser) {
		if (tracking && mediaPlayer != null) {
			// Integer division happens first: with a 120000 ms duration, progress 25 gives 1200 *
			// 25 = 30000 ms.
			final int position = Math.max(duration / 100 * inputProgress, 0);
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.seekTo(position);
					currentTimeText.setText(String.valueOf(position / 1000));
				}
			});
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Playback resumes only if it was playing when the drag began.
		tracking = false;
		if (playing && mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
}
