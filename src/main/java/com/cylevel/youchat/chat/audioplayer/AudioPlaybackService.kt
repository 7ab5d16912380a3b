/*
 * Runs audio playback for the chat as a media browser service: clients connect through the session
 * token set in onCreate and drive the MediaPlayer through mediaCallback, whose methods run on the
 * "Audio" HandlerThread. A typical path is onPlayFromUri, which loads metadata and prepares the
 * player, then onPlay, which requests audio focus, starts the player, goes foreground and posts a
 * runnable that republishes the position every second. Pause keeps a dismissible notification,
 * while stop abandons focus, stops the player, leaves the foreground and marks the player as
 * needing prepare. stateBuilder and metaBuilder are reused builders, so each published state or
 * metadata keeps any field that is not overwritten.
 */
package com.cylevel.youchat.chat.audioplayer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.cylevel.youchat.App
import com.cylevel.youchat.R
import com.cylevel.youchat.chat.MainChatActivity

class AudioPlaybackService : MediaBrowserServiceCompat() {

    init {
        val noisyIntent =
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Reused for every published state, so the action set from onCreate stays on every state built
     * from it.
     */
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    /**
     * Reused across calls; keys put by createEmptyMetadata or an earlier file remain unless
     * buildMetadata overwrites them, e.g. subtitle and description are never replaced.
     */
    private lateinit var metaBuilder: MediaMetadataCompat.Builder
    private lateinit var metadataRetriever: MediaMetadataRetriever
    /**
     * Bound to the "Audio" HandlerThread from onCreate; session callbacks, focus changes on
     * Android 8.0 and later, and progress updates all run on it, so they never overlap each other.
     */
    private lateinit var handler: Handler
    /**
     * Assigned anew on each onPlay and uninitialized until the first play, which is why
     * removeProgressUpdates checks isInitialized.
     */
    private lateinit var progressRunnable: Runnable

    private val mediaCallback = object : MediaSessionCompat.Callback() {

        // Set when onPlay gets a delayed focus result, so that a later AUDIOFOCUS_GAIN starts
        // playback; cleared once that happens.
        private var playOnDelayedGain = false

        // True after onStop, because a stopped MediaPlayer must be prepared again before start;
        // onPlay and onPlayFromUri clear it after preparing.
        private var needsPrepare = false

        private val audioFocusListener: AudioManager.OnAudioFocusChangeListener =
            object : AudioManager.OnAudioFocusChangeListener {

                // Marks a pause caused by transient focus loss, so regaining focus resumes
                // playback while a pause by the user does not.
                private var pausedByFocusLoss = false

                private val fullVolume = 1.0F

                private val duckVolume = 0.2F

                // Example: a transient loss while playing pauses and sets pausedByFocusLoss, and
                // the next GAIN restores volume 1.0 and calls onPlay, which requests focus again.
                // A ducking loss only lowers the volume to 0.2 until GAIN, and a permanent loss
                // goes through onStop.
                override fun onAudioFocusChange(focusState: Int) {
                    when (focusState) {
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            mediaPlayer.setVolume(fullVolume, fullVolume)
                            if (!mediaPlayer.isPlaying && (pausedByFocusLoss || playOnDelayedGain)) {
                                pausedByFocusLoss = false
                                playOnDelayedGain = false
                                onPlay()
                            }
                        }
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            onStop()
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                            if (mediaPlayer.isPlaying) {
                                pausedByFocusLoss = true
                                onPause()
                            }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            mediaPlayer.setVolume(duckVolume, duckVolume)
                        }
                    }
                }
            }

        // Used only on Android 8.0 and later; accepting delayed gain lets the request return
        // AUDIOFOCUS_REQUEST_DELAYED, which onPlay handles, and the listener is called on handler.
        private fun buildFocusRequest(): AudioFocusRequest {
            val attrBuilder = AudioAttributes.Builder()
            val focusRequestBuilder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            attrBuilder.setUsage(AudioAttributes.USAGE_MEDIA)
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            focusRequestBuilder.setAudioAttributes(attrBuilder.build())
            focusRequestBuilder.setAcceptsDelayedFocusGain(true)
            focusRequestBuilder.setOnAudioFocusChangeListener(audioFocusListener, handler)
            return focusRequestBuilder.build()
        }

        // Returns the AudioManager request result; older releases use the stream-based call with
        // the same listener.
        private fun requestFocus(): Int {
            val audioManager = applicationContext
                .getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(buildFocusRequest())
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }

        override fun onMediaButtonEvent(intent: Intent?): Boolean {
            return super.onMediaButtonEvent(intent)
        }

        // Playback starts only when the result matches AUDIOFOCUS_GAIN; a delayed result just sets
        // playOnDelayedGain, and any other result leaves everything unchanged.
        override fun onPlay() {
            val focusResult = requestFocus()
            if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                playOnDelayedGain = true
            }
            if (focusResult == AudioManager.AUDIOFOCUS_GAIN) {
                // Starting the service explicitly keeps it running after clients unbind, until
                // onStop calls stopSelf.
                startService(Intent(App.getAppContext(), AudioPlaybackService::class.java))
                if (needsPrepare) {
                    mediaPlayer.prepare()
                    needsPrepare = false
                }
                mediaSession.setActive(true)
                stateBuilder.setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    mediaPlayer.currentPosition.toLong(), 0f
                )
                mediaSession.setPlaybackState(stateBuilder.build())
                mediaPlayer.start()
                // Uses the same id as showNotification, so the paused notification later replaces
                // this one.
                startForeground(32342, MediaNotificationBuilder(mediaSession).buildNotification(this@AudioPlaybackService))
                // Drops the runnable of an earlier onPlay so that only one update loop runs.
                removeProgressUpdates()
                // Republishes the position every 1000 ms while playing; the published speed is 0,
                // so controllers see the position advance only through these updates.
                progressRunnable = object: Runnable {
                    override fun run() {
                        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.currentPosition.toLong(),0f)
                        mediaSession.setPlaybackState(stateBuilder.build())
                        handler.postDelayed(this,1000)
                    }
                }
                handler.postDelayed(progressRunnable,1000)
            }
        }

        // Only publishes a paused state at the current position; the player itself is prepared in
        // onPlayFromUri or onPlay.
        override fun onPrepare() {
            stateBuilder.setState(
                PlaybackStateCompat.STATE_PAUSED,
                mediaPlayer.currentPosition.toLong(), 0f
            )
            mediaSession.setPlaybackState(stateBuilder.build())
        }

        // Also reached from a permanent focus loss; stopping the player forces needsPrepare, and
        // stopForeground(true) removes the notification.
        override fun onStop() {
            val audioManager = App.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(audioFocusListener)
            stopSelf()
            stateBuilder.setState(
                PlaybackStateCompat.STATE_STOPPED,
                mediaPlayer.currentPosition.toLong(), 0f
            )
            mediaSession.setPlaybackState(stateBuilder.build())
            mediaSession.setActive(false)
            mediaPlayer.stop()
            needsPrepare = true
            stopForeground(true)
            removeProgressUpdates()
        }

        override fun onPlayFromUri(mediaUri: Uri, extras: Bundle?) {
            // The retriever gets only the URI's path string, while the player below opens the full
            // URI.
            metadataRetriever.setDataSource(mediaUri.path)
            mediaSession.setMetadata(buildMetadata(metadataRetriever))
            val controller : MediaControllerCompat = mediaSession.getController()
            val stateCompat: PlaybackStateCompat = controller.getPlaybackState()
            // A used player needs reset before a new data source; STATE_NONE is only the initial
            // state from onCreate, when the player is still idle.
            if (stateCompat.getState() != PlaybackStateCompat.STATE_NONE) {
                removeProgressUpdates()
                mediaPlayer.reset()
            }
            mediaPlayer.setDataSource(this@AudioPlaybackService, mediaUri)
            // Prepares synchronously but does not start; playback begins with a later onPlay.
            mediaPlayer.prepare()
            needsPrepare = false

        }

        override fun onSeekTo(pos: Long) {
            // Positions are milliseconds, narrowed from Long to Int.
            mediaPlayer.seekTo(pos.toInt())
        }

        override fun onPause() {
            var controller : MediaControllerCompat = mediaSession.getController()
            val stateCompat: PlaybackStateCompat = controller.getPlaybackState()
            // Pauses only when the session reports STATE_PLAYING and mediaSession.isActive() holds; any
            // other state leaves everything unchanged.
            if(
                stateCompat.getState() == PlaybackStateCompat.STATE_PLAYING
                && mediaSession.isActive()
            ) {
                stateBuilder.setState(
                    PlaybackStateCompat.STATE_PAUSED,
                    mediaPlayer.currentPosition.toLong(),
                    0f
                )
                mediaSession.setPlaybackState(stateBuilder.build())
                mediaPlayer.pause()
                // stopForeground(false) leaves the foreground but keeps the notification, which
                // showNotification then replaces with one carrying a play action.
                stopForeground(false)
                MediaNotificationBuilder(mediaSession).showNotification(this@AudioPlaybackService)
                // progressRunnable is initialized here, since STATE_PLAYING is only published by
                // onPlay, which assigns it.
                handler.removeCallbacks(progressRunnable)
            }
        }
    }

    /**
     * Fills the shared metaBuilder from the retriever's current source; the duration string is
     * parsed as milliseconds and must be present, as the !! throws on null.
     */
    private fun buildMetadata(retriever: MediaMetadataRetriever): MediaMetadataCompat {
        metaBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_TITLE,
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        )
        metaBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_ARTIST,
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
        )
        val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        metaBuilder.putLong(
            MediaMetadataCompat.METADATA_KEY_DURATION,
            durationString!!.toLong()
        )
        metaBuilder.putBitmap(
            MediaMetadataCompat.METADATA_KEY_ART,
            loadArtwork(retriever)
        )
        return metaBuilder.build()
    }

    /**
     * Takes a [MediaMetadataRetriever] and extracts its embedded picture. If a picture
     * is present and can be decoded, it is returned as a bitmap, otherwise a default
     * artwork is loaded from the resources.
     */
    private fun loadArtwork(retriever: MediaMetadataRetriever): Bitmap {
        val pictureData = retriever.embeddedPicture

        // If embedded art exists, convert it to a bitmap
        if (pictureData != null) {
            try {
                val bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.size)
                // decodeByteArray returns null for data it cannot decode, which also falls through
                // to the default resource.
                if (bitmap != null) {
                    return bitmap
                }
            } catch (e: Exception) {
                Log.e("AUDIO_PLAYBACK_SERVICE", "Picture decode failed", e)
            }
        }
        // Otherwise load the default art
        return BitmapFactory.decodeResource(resources, R.drawable.ic_welcome_logo_blue)
    }

    /**
     * This function creates and returns an Empty MediaMetaData that implies
     * an emptyState of the mediaPlayer
     */
    fun createEmptyMetadata(): MediaMetadataCompat {
        // Called from onCreate so the session has metadata before any file is loaded;
        // MediaNotificationBuilder reads it from the controller.
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, "")
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
        return metaBuilder.build()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        // Every client, whatever its package or uid, gets the same root id.
        return BrowserRoot("MEDIA_ROOT_ID", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Sends an empty list for every parent id, so browsing yields no items; the root id only
        // triggers a debug log.
        val mediaItems: MutableList<MediaBrowserCompat.MediaItem> = ArrayList()
        // Check if this is the root menu:
        if (parentId == "MEDIA_ROOT_ID") {
            Log.d("AUDIO_PLAYBACK_SERVICE", "onLoadChildren: $parentId")
        }
        result.sendResult(mediaItems)
    }

    override fun onCreate() {
        super.onCreate()

        // Order matters below: handler must exist before setCallback uses it, and metaBuilder
        // before createEmptyMetadata.
        mediaPlayer = MediaPlayer()

        metaBuilder = MediaMetadataCompat.Builder()
        metadataRetriever = MediaMetadataRetriever()

        stateBuilder = PlaybackStateCompat.Builder()
        // These are the actions advertised to controllers.
        stateBuilder.setActions(
            PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
        )

        val mediaThread = HandlerThread("Audio")
        mediaThread.start()

        handler = Handler(mediaThread.looper)

        // Create a MediaSessionCompat
        val mediaSessionLocal = MediaSessionCompat(this, "AUDIO_PLAYBACK_SERVICE")

        // Handle media buttons and transport controls.
        mediaSessionLocal.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )

        mediaSessionLocal.setPlaybackState(stateBuilder.build())

        // Callbacks are delivered on handler's thread rather than the main thread.
        mediaSessionLocal.setCallback(mediaCallback, handler)
        mediaSessionLocal.setMetadata(createEmptyMetadata())
        this.setSessionToken(mediaSessionLocal.getSessionToken())

        val openAppIntent : Intent = MainChatActivity.createChatIdOrMessagesIntent(this@AudioPlaybackService, null)
        val mediaContentIntent = PendingIntent.getActivity(
            this@AudioPlaybackService.baseContext,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Tapping the notification opens MainChatActivity, since MediaNotificationBuilder uses
        // controller.getSessionActivity as its content intent.
        mediaSessionLocal.setSessionActivity(mediaContentIntent)

        mediaSession = mediaSessionLocal
    }

    private fun removeProgressUpdates() {
        if (::progressRunnable.isInitialized) {
            handler.removeCallbacks(progressRunnable)
        }
    }

    override fun onDestroy() {
        // Progress updates are removed before the looper quits; quitSafely still delivers messages
        // already due, then the player, retriever and session are released.
        removeProgressUpdates()
        handler.looper.quitSafely()
        mediaPlayer.release()
        metadataRetriever.release()
        mediaSession.release()

    }

}
