/*
 * Rings for an incoming call by playing a ringtone on a private looper thread and pulsing the
 * vibrator on a separate thread. startRinging and stopRinging run under the Ringer monitor, and
 * the handler thread takes the same monitor before it touches ringtone, ringScheduled and
 * firstPlayTime. Handler message 1 drives playback and message 3 ends it and quits the looper;
 * stopRinging then drops the looper and handler, so the next start builds a fresh thread.
 * Vibration does not depend on the ring volume, so a silent ring stream still vibrates when the
 * system allows it.
 */
package com.cylevel.youchat.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;

public class Ringer {
    Uri ringtoneUri;
    Ringtone ringtone;
    private Handler handler;
    private boolean ringScheduled;
    /**
     * Both times are elapsedRealtime values, with -1 meaning unset, and stopRinging resets both to
     * -1.
     */
    private long ringStartTime = -1;
    private long firstPlayTime = -1;
    private LooperThread looper;
    Context context = App.getAppContext();
    Vibrator vibrator;
    /**
     * This is volatile because VibrateThread polls it from its own thread without taking the
     * Ringer lock.
     */
    volatile boolean vibrating;
    VibrateThread vibrateThread;

    public Ringer() {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The default sound is the app's bundled raw resource, addressed as an android.resource
        // URI built from the package name and the resource id.
        setUri(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.descended_ring));
    }

    private class LooperThread implements Runnable {
        private final Object lock = new Object();
        private Looper looper;

        /**
         * Blocks the caller until the new thread has prepared its looper, so getLooper is
         * non-null afterwards. Interrupts are swallowed so the wait ends only once the looper
         * exists.
         */
        LooperThread(String name) {
            // The constructor starts the thread, then waits below until run has published its
            // looper.
            new Thread(null, this, name).start();

            synchronized (lock) {
                while (looper == null)
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
            }
        }

        public Looper getLooper() {
            return looper;
        }

        @Override
        public void run() {
            // run holds the lock across prepare and publish, so the waiting constructor can only
            // wake once looper is set.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            // This blocks until message 3 quits the looper.
            Looper.loop();
        }
    }


    /**
     * A queued but not yet handled message 1 also counts as playing, so startRinging does not
     * schedule a second play while one is pending.
     */
    private boolean isPlaying() {
        synchronized (this) {
            return (ringtone != null && ringtone.isPlaying()) ||
                    (handler != null && handler.hasMessages(1));
        }
    }

    private boolean isVibrating() {
        synchronized (this) {
            return vibrateThread != null;
        }
    }

    // Message 1 plays the ringtone, message 3 stops it and quits the looper.
    private void ensureHandler() {
        // A handler is built only when no looper exists; stopRinging nulls looper, so each start
        // after a stop gets a new thread.
        if (looper == null) {
            looper = new LooperThread("ringer");
            handler = new Handler(looper.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // The ringtone is built lazily on the handler thread. A pending
                            // message 3 means a stop is already queued, so no ringtone is created
                            // in that case.
                            if (ringtone == null && !hasMessages(3)) {
                                // Don't hold the lock while constructing the ringtone.
                                Ringtone r = RingtoneManager.getRingtone(context, ringtoneUri);
                                synchronized (Ringer.this) {
                                    // This is checked again under the lock because stopRinging may
                                    // have queued a stop while the ringtone was being built; the
                                    // new ringtone is then dropped rather than stored.
                                    if (!hasMessages(3)) {
                                        ringtone = r;
                                    }
                                }
                            }

                            Ringtone r = ringtone;
                            if (r != null && !hasMessages(3)) {
                                AppFlags.setMode(context, AudioManager.MODE_NORMAL);
                                r.play();
                                synchronized (Ringer.this) {
                                    ringScheduled = false;
                                    // Only the first play is timed; later replays keep this value,
                                    // and startRinging uses it for its delay.
                                    if (firstPlayTime < 0) {
                                        firstPlayTime = SystemClock.elapsedRealtime();
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Stops the ringtone on the handler thread.
                            Ringtone ringtone = (Ringtone) msg.obj;
                            if (ringtone != null) {
                                ringtone.stop();
                            }
                            // Quitting ends this looper thread; the handler is not used again
                            // after this.
                            getLooper().quit();
                            break;
                    }
                }
            };
        }
    }


    void setUri(Uri uri) {
        // A null URI is ignored and the previous one is kept.
        if (uri != null) {
            ringtoneUri = uri;
        }
    }

    boolean isActive() {
        synchronized (this) {
            return isPlaying() || isVibrating();
        }
    }

    public void startRinging() {
        synchronized (this) {
            // Vibration starts before the volume check, so it runs even when the ring volume is
            // zero.
            if (shouldVibrate() && vibrateThread == null) {
                vibrating = true;
                vibrateThread = new VibrateThread();
                vibrateThread.start();
            }

            AudioManager am = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
            if (am.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                // volume at zero, don't play it.
                return;
            }

            // Nothing is queued while a ring is playing, pending or already scheduled.
            if (isPlaying() || ringScheduled) {
                return;
            }
            ensureHandler();
            // Clears any leftover messages before a new play is scheduled.
            handler.removeCallbacksAndMessages(null);
            ringScheduled = true;
            // On the first start since a stop, message 1 is sent at once and the start time is
            // recorded. On a later start, the play is delayed by the lag measured before the first
            // play: with ringStartTime 1000 and firstPlayTime 1250, the replay waits 250 ms. If
            // nothing has played yet, only ringStartTime is reset and no message is sent.
            if (ringStartTime < 0) {
                ringStartTime = SystemClock.elapsedRealtime();
                handler.sendEmptyMessage(1);
            } else {
                if (firstPlayTime > 0) {
                    handler.sendEmptyMessageDelayed(1, firstPlayTime - ringStartTime);
                } else {
                    ringStartTime = SystemClock.elapsedRealtime();
                }
            }

        }
    }

    boolean shouldVibrate() {
        AudioManager am = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        return am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }


    private class VibrateThread extends Thread {

        @Override
        public void run() {
            // Each cycle lasts 2 s: vibrate asks for 1 s, then the thread sleeps 2 s, which gives
            // about 1 s on and 1 s off. Clearing vibrating ends the loop after the current sleep.
            while (vibrating) {
                vibrator.vibrate(1000);
                SystemClock.sleep(2000);
            }
        }
    }

    public void stopRinging() {
        synchronized (this) {
            if (handler != null) {
                // Pending play messages are removed first, so message 3 is the next message
                // handled.
                handler.removeCallbacksAndMessages(null);
                Message msg = handler.obtainMessage(3);
                msg.obj = ringtone;
                handler.sendMessage(msg);
                AppFlags.setMode(context, AudioManager.MODE_NORMAL);
                // The fields are cleared right after the stop is queued, so the handler thread
                // finishes on its own while a later start builds a new one.
                looper = null;
                handler = null;
                ringtone = null;
                ringStartTime = -1;
                firstPlayTime = -1;
                ringScheduled = false;
            }
            if (vibrateThread != null) {
                vibrating = false;
                vibrateThread = null;
            }

            // Cancels any vibration pulse still in progress, since VibrateThread only sees the
            // cleared flag after its sleep.
            vibrator.cancel();
        }
    }
}
