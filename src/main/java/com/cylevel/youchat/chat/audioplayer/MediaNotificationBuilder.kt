/*
 * Builds the media-style notification for AudioPlaybackService from a snapshot of its session: the
 * constructor reads the controller's metadata and description once, so each update needs a new
 * instance, which the service creates on every call. buildNotification always carries a Pause
 * action and serves as the foreground notification when playback starts, while showNotification
 * picks the button from the current playback state and posts it directly. Every button and the
 * dismiss gesture send media button intents for the session to handle.
 */
package com.cylevel.youchat.chat.audioplayer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.cylevel.youchat.R

class MediaNotificationBuilder(mediaSession: MediaSessionCompat) {

    private val mediaSession : MediaSessionCompat = mediaSession
    private val controller: MediaControllerCompat = mediaSession.getController()
    /**
     * Non-null in practice because the service sets metadata in onCreate before any notification
     * is built.
     */
    private val mediaMetadata: MediaMetadataCompat = controller.getMetadata()
    private val description: MediaDescriptionCompat = mediaMetadata.getDescription()

    private fun buildPlayPauseAction(
        context: Context,
        playbackState: PlaybackStateCompat
    ): NotificationCompat.Action {
        // Example: showNotification after onPause sees STATE_PAUSED and gets a Play button; any
        // state other than playing or paused gets a Stop action with the pause icon.
        return when (playbackState.getState()) {
            PlaybackStateCompat.STATE_PLAYING ->
                NotificationCompat.Action(
                    R.drawable.ic_pause, "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)
                )
            PlaybackStateCompat.STATE_PAUSED ->
                NotificationCompat.Action(
                    R.drawable.ic_play, "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)
                )
            else ->
                NotificationCompat.Action(
                    R.drawable.ic_pause, "Stop",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
                )
        }

    }

    private fun createBuilder(context: Context): NotificationCompat.Builder {
        // On Android 8.0 and later a channel with this id has to exist for the notification to
        // appear.
        val builder : NotificationCompat.Builder = NotificationCompat.Builder(context, "you_chat_other")

        // Dismissing the notification, possible once the service has left the foreground, sends
        // stop to the session through the delete intent.
        builder
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setSubText(description.getDescription())
            .setLargeIcon(description.getIconBitmap())
            .setContentIntent(controller.getSessionActivity())
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.mipmap.ic_notifications_status_bar)
            .setColor(ContextCompat.getColor(context, R.color.colorNotification))
            .setStyle(
                MediaStyle()
                    // Pass the MediaSession's token to MediaStyle
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowActionsInCompactView(0)
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_STOP
                    ))
            )

        return builder
    }

    fun buildNotification(context: Context): Notification {
        val builder = createBuilder(context)

        // Always Pause, since this is built right after onPlay publishes STATE_PLAYING; it is the
        // single action, index 0 of the compact view.
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_pause,
                "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    context,
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
                )
            )
        )

        val notification = builder.build()

        return notification
    }

    fun showNotification(context: Context) {

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = createBuilder(context)

        val playbackState : PlaybackStateCompat = controller.getPlaybackState()

        builder
            .addAction(
                buildPlayPauseAction(
                    context,
                    playbackState
                )
            )

        // Same id as the service's startForeground, so this replaces the foreground notification.
        notificationManager.notify(32342, builder.build())
    }

}
