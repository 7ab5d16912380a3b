package com.cylevel.youchat.chat.audioplayer;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.notification.MediaNotifier;
import com.cylevel.youchat.R;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays audio files with a {@link MediaPlayer} in the foreground.
 */
public final class AudioPlayerService extends Service {
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    private boolean released;
    private final LocalBinder binder = new LocalBinder();

    /**
     * Shows the notification of the playing media.
     * @param context The application context for opening the notification.
     * @param data The media that is bind to the notification.
     * @param state The playing state of the media being played.
     */
    private void showNotification(Context context, Uri data, String state){
        MediaNotifier mediaNotifier = new MediaNotifier(context);
        Notification notification = mediaNotifier
                .buildNotification(data, state, loadArtwork(data));
        // The same id is used on every call, so each call replaces the single foreground
        // notification instead of adding another.
        startForeground(4242, notification);
    }

    /**
     * Stops the service and releases the player's resources.
     * @return The start not sticky return value.
     */
    private int stopPlayback(){
        // Cleared before release so isPlaying() returns false and never queries the released
        // player.
        prepared = false;
        mediaPlayer.release();
        // Marks the player as unusable, so the next "Play" action builds a new MediaPlayer.
        released = true;
        stopSelf();
        stopForeground(true);

        // START_NOT_STICKY keeps the system from recreating the service after an explicit stop.
        return START_NOT_STICKY;
    }

    /**
     * Returns the art work of a media file.
     * @param data The path of the media file.
     * @return The {@link Bitmap} of the art work. If the art work does not
     * exist the default image is returned.
     */
    private Bitmap loadArtwork(Uri data) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(data.getPath());
        byte[] rawArt = mediaMetadataRetriever.getEmbeddedPicture();
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            Log.e(AudioPlayerLogTag.getTag(), "Retriever release failed", e);
        }
        if(rawArt != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt
                        .length);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            catch (Exception e) {
                Log.e(AudioPlayerLogTag.getTag(), "Picture decode failed", e);
            }
        }
        // Fallback when there is no embedded picture, decoding throws, or decoding returns null.
        Bitmap defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_welcome_logo_blue);
        kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(
                defaultArt,
                "BitmapFactory.decodeReso…ble.ic_welcome_logo_blue)"
        );
        return defaultArt;
    }

    /**
     * Starts or pauses the media being played.
     * @param data The path of the media file.
     */
    public final void togglePlayback(Uri data) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(data, "data");
        String playState;

        // Acts as a toggle, so the same action both pauses and resumes; the notification offers
        // the opposite action.
        if (isPlaying()) {
            mediaPlayer.pause();
            playState = "Play";
        } else {
            mediaPlayer.start();
            playState = "Pause";
        }

        showNotification(this, data, playState);
    }

    /**
     * Gets if the media is being played or not.
     * @return the playback state.
     */
    public final boolean isPlaying() {
        // Returns false until a source has been prepared, and again after stopPlayback().
        if(!prepared) {
            return false;

        } else {
            return mediaPlayer.isPlaying();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(intent, "intent");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if(!released) {
            prepared = false;
            mediaPlayer.release();
            released = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored, and the service stays sticky.
        if(intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        if(action == null) {
            return START_STICKY;
        }

        // "Stop" is checked before the URI checks, so it works without any data attached.
        if(kotlin.jvm.internal.Intrinsics.areEqual(action, "Stop")) {
            return stopPlayback();
        }

        Uri data = intent.getData();
        if(data == null) {
            return START_STICKY;
        }

        String path = data.getPath();
        boolean exists = new File(path == null ? "" : path).exists();

        // A URI whose file no longer exists stops and releases the service instead of playing.
        if(!exists) {
            return stopPlayback();
        }

        if(kotlin.jvm.internal.Intrinsics.areEqual(action, "Pause")) {
            togglePlayback(data);
        } else if(kotlin.jvm.internal.Intrinsics.areEqual(action, "Play")) {
            // After stopPlayback() the old player is released and cannot be reused.
            if(released) {
                mediaPlayer = new MediaPlayer();
                released = false;
            }
            // A prepared player is reset so it can accept a new data source.
            if(prepared) {
                mediaPlayer.reset();
            }
            try {
                mediaPlayer.setDataSource(this, data);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // A source that cannot be prepared stops and releases the service; start() is not
                // reached.
                Log.e(AudioPlayerLogTag.getTag(), "Prepare failed", e);
                return stopPlayback();
            }
            prepared = true;

            showNotification(this, data, "Pause");
            mediaPlayer.start();
        }

        return START_STICKY;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown unchanged.
        // The return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    /**
     * The binder returned to clients that bind to this service.
     */
    public final class LocalBinder extends Binder {

    }
}
