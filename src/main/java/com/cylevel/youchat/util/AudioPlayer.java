/*
 * Plays one audio URL at a time through a single MediaPlayer owned by a process-wide singleton,
 * and reports playback to one listener that it holds weakly. play compares the URL with the
 * current one: for the same URL it resumes or reports again, and for a new URL it resets the
 * player, prepares it synchronously and starts at a percentage of the duration. While audio plays,
 * a CountDownTimer pushes the position every 400 ms. pausePlayback, stop and the completion
 * handler each cancel that timer, and every callback is skipped once the listener has been
 * collected.
 */
package com.cylevel.youchat.util;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayer {

    public interface PlaybackListener {
        void onStart();

        void onProgress( int position, int duration );

        void onStop();
    }

    private MediaPlayer player;
    /**
     * Held weakly, so a discarded screen can still be collected; getListener then returns null,
     * and every callback path checks for that.
     */
    private WeakReference<PlaybackListener> listener;
    private String currentUrl;
    private String currentTitle;
    private CountDownTimer progressTimer;

    private static AudioPlayer INSTANCE = new AudioPlayer();

    private AudioPlayer() {
        player = new MediaPlayer();
    }

    private void seekAndStart( int percents ) {
        player.start();
        // Converts the percentage to milliseconds and rounds down; for example, 25 percent of a
        // 200000 ms track seeks to 50000.
        int toSeek = ( int ) Math.floor( ( double ) player.getDuration() * percents / 100.0 );
        player.seekTo( toSeek );
        updateProgress();

        // Runs for the track's full duration and ticks every 400 ms, sending the current position
        // each time; onFinish sends one last position.
        progressTimer = new CountDownTimer( player.getDuration(), 400 ) {

            @Override
            public void onTick( long millisUntilFinished ) {
                reportProgress();
            }

            @Override
            public void onFinish() {
                reportProgress();
            }
        }.start();
    }

    /**
     * Sends a final progress value followed by onStop. With start true the position is reported as
     * 0; otherwise the player's current position is sent.
     */
    private void notifyProgress( boolean start ) {
        PlaybackListener l = getListener();
        if ( l != null ) {
            l.onProgress( start ? 0 : player.getCurrentPosition(), player.getDuration() );
            l.onStop();
        }
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    private PlaybackListener getListener() {
        return listener == null ? null : listener.get();
    }

    private void pausePlayback() {
        player.pause();
        if ( progressTimer != null ) {
            progressTimer.cancel();
            progressTimer = null;
        }
        reportProgress();
    }

    private void updateProgress() {
        PlaybackListener l = getListener();
        if ( l != null ) {
            l.onStart();
            l.onProgress( player.getCurrentPosition(), player.getDuration() );
        }
    }

    private void reportProgress() {
        PlaybackListener l = getListener();
        if ( l != null ) {
            l.onProgress( player.getCurrentPosition(), player.getDuration() );
        }
    }

    /**
     * Returns the title of the current track, or null after stop or after a failed prepare.
     */
    public String onStart() {
        return currentTitle;
    }

    /**
     * Replaces any earlier listener. If audio is already playing, the new listener gets onStart
     * and the current position at once.
     */
    public void setListener( PlaybackListener l ) {
        listener = new WeakReference<>( l );
        if ( player != null && player.isPlaying() ) {
            updateProgress();
        }
    }

    public void play( String title, String url, int startProgress, PlaybackListener l ) {
        // The match ignores case. A null currentUrl never matches, and url itself must not be
        // null.
        if ( url.equalsIgnoreCase( currentUrl ) ) {
            setListener( l );
            if ( player.isPlaying() ) {
                updateProgress();
                return;
            }
            // Same URL but not playing: playback restarts at startProgress percent rather than at
            // the paused position, and a new timer is created.
            seekAndStart( startProgress );
            return;
        }
        // new url
        notifyProgress( true );

        // Cleared first so the old completion handler cannot run while the track is switched.
        player.setOnCompletionListener( null );
        try {
            // MediaPlayer.stop throws IllegalStateException in some states; the exception is
            // ignored because the reset inside stop() follows.
            player.stop();
        } catch ( Exception ignore ) {
        }
        // Returns the player to the idle state so that setDataSource is allowed, clears the URL
        // and title, and cancels any running timer.
        stop();

        currentUrl = url;
        currentTitle = title;

        setListener( l );

        try {
            player.setDataSource( url );
            // A synchronous prepare: for a remote URL it blocks the calling thread until enough
            // data has buffered.
            player.prepare();
        } catch ( IOException e ) {
            // After a failed prepare nothing plays; the new listener is already bound and
            // receives onStop.
            currentUrl = null;
            currentTitle = null;
            PlaybackListener failed = getListener();
            if ( failed != null ) {
                failed.onStop();
            }
            return;
        }

        // The completion handler is attached 50 ms later on the calling thread's Looper, which
        // Handler() requires that thread to have. The handler reports only while a timer is
        // active.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion( MediaPlayer player ) {
                        if ( progressTimer != null ) {
                            progressTimer.cancel();
                            progressTimer = null;
                            notifyProgress( true );
                        }
                    }
                } );
            }
        }, 50 );

        seekAndStart( startProgress );
    }

    public void playFromStart( String title, final String url, PlaybackListener l ) {
        play( title, url, 0, l );
    }

    /**
     * Pauses and cancels the timer with a position report, then sends one more progress value and
     * onStop.
     */
    public void onStop() {
        pausePlayback();
        notifyProgress( false );
    }

    /**
     * Returns the player to idle. The listener is told only if a timer was running, that is, only
     * if playback had been started.
     */
    public void stop() {
        player.reset();
        currentUrl = null;
        currentTitle = null;
        if ( progressTimer != null ) {
            progressTimer.cancel();
            progressTimer = null;
            notifyProgress( true );
        }
    }

}
