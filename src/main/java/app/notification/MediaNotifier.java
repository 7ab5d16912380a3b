/*
 * Builds the media-style playback notification for audio handled by AudioPlayerService. Each build
 * throws away the shared static media session, creates a fresh one marked as playing, and attaches
 * its token to the notification's MediaStyle. Three pending intents are wired in: tapping opens
 * MainChatActivity, the single action button targets the service with the file uri as data, and
 * dismissing sends the service a Stop action. The returned Notification is only built here;
 * posting it is left to the caller.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.audioplayer.AudioPlayerService;

import kotlin.jvm.internal.Intrinsics;

public final class MediaNotifier {

    private final Context context;

    /**
     * Static, so all MediaNotifier instances share one session, and each build releases the
     * previous session before replacing it.
     */
    private static MediaSessionCompat session;

    public MediaNotifier(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        NotificationManagerCompat manager = NotificationManagerCompat.from(this.context);
        Intrinsics.checkExpressionValueIsNotNull(manager, "NotificationManagerCompat.from(context)");
    }

    public final Notification buildNotification(Uri uri, String actionType, Bitmap bitmap) {
        // Kotlin Intrinsics checks throw at once when the named argument is null, so a null uri,
        // actionType or bitmap never reaches the builder.
        Intrinsics.checkParameterIsNotNull(uri, "file");
        Intrinsics.checkParameterIsNotNull(actionType, "actionType");
        Intrinsics.checkParameterIsNotNull(bitmap, "cover");
        // Releasing before reassigning keeps only one session alive across repeated builds.
        if (session != null) {
            session.release();
        }
        session = new MediaSessionCompat(context, "YC_AUDIO");
        new MediaControllerCompat(context, session);
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // State 3 is PlaybackStateCompat.STATE_PLAYING, at position 1 ms and normal speed 1.0.
        stateBuilder.setState(3, 1L, 1.0f);
        session.setPlaybackState(stateBuilder.build());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, ChannelIds.getChannelId());
        builder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        builder.setLargeIcon(bitmap);
        // The title is the uri's last path segment, such as the file name, and the text is the
        // uri's user-info part, which is null when the uri has none.
        builder.setContentTitle(uri.getLastPathSegment());
        builder.setContentText(uri.getUserInfo());
        builder.setContentIntent(this.createContentIntent(this.context));
        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
        // The session token links the notification's media controls to the session created above.
        mediaStyle.setMediaSession(session.getSessionToken());
        builder.setStyle(mediaStyle);
        // The icon and label come from actionType, and the service intent carries the file uri as
        // its data.
        builder.addAction(this.createAction(actionType, createActionIntent(this.context, uri, "Pause")));
        builder.setDeleteIntent(createStopIntent(this.context));
        return builder.build();
    }

    private final PendingIntent createStopIntent(Context context) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("Stop");
        // Both service intents use request code 1 and stay distinct because their actions differ.
        // FLAG_CANCEL_CURRENT cancels any matching earlier intent before a new one is created.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getService\u2026tent.FLAG_CANCEL_CURRENT)");
        return pendingIntent;
    }

    private final PendingIntent createActionIntent(Context context, Uri uri, String action) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction(action);
        intent.setData(uri);
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and replaces its extras
        // with this intent's.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intrinsics.checkExpressionValueIsNotNull(pendingIntent, "PendingIntent.getService\u2026tent.FLAG_UPDATE_CURRENT)");
        return pendingIntent;
    }

    /**
     * Maps Play and Pause to their own icon and label, and any other string falls back to Play, so
     * for example "Stop" shows the play button.
     */
    private final NotificationCompat.Action createAction(String action, PendingIntent pendingIntent) {
        switch (action) {
            case "Play":
                return new NotificationCompat.Action(R.drawable.ic_play, "Play", pendingIntent);
            case "Pause":
                return new NotificationCompat.Action(R.drawable.ic_pause, "Pause", pendingIntent);
        }
        return new NotificationCompat.Action(R.drawable.ic_play, "Play", pendingIntent);
    }

    private final PendingIntent createContentIntent(Context context) {
        // Uses request code 0 and a null chat id to build the intent that opens the main chat
        // screen.
        return PendingIntent.getActivity(context, 0, MainChatActivity.createChatIdOrMessagesIntent(context, null), PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
