/*
 * Sends a video message as an XMPP stanza over the shared connection from XmppConnectionHolder,
 * with a thumbnail as the caption. doWork builds a VideoMessageItem from the input data, opens and
 * connects the connection, and resolves the thumbnail. With a local path the thumbnail is a 170 by
 * 110 frame loaded through Glide and Base64-encoded; without one it is the thumbnail URL saved in
 * Realm. Connection failures and interruptions re-enqueue the item. Missing credentials,
 * IllegalArgumentException or ExecutionException mark the message id with code 1000, and a sent
 * stanza marks it with code 2. Every path returns Result.success.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.pipeline.items.VideoMessageItem;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ImageUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.concurrent.ExecutionException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class PrivateVideoSendWorker extends Worker {

    /**
     * Taken from WorkerProvider in the constructor and used to build the Message from the input
     * data plus the thumbnail.
     */
    private StanzaItemFactory stanzaFactory;

    public PrivateVideoSendWorker(Context context, WorkerParameters params) {
        super(context, params);
        stanzaFactory = WorkerProvider.getAttachmentWorker();
    }

    @NonNull
    @Override
    public Result doWork() {

        final VideoMessageItem item = VideoMessageItem.fromWorkData(getInputData());
        final XmppConnectionManager connectionManager = openConnection();
        if (connectionManager != null) {
            try {
                connectionManager.connect();
            } catch (final SmackException e) {
                // A failed connect re-enqueues the item so the send is tried again later.
                return finishTask(item);
            }
        } else {
            // Blank credentials can't be fixed by retrying, so code 1000 is written instead.
            return finishWithCode(item.getChatType(), 1000);
        }

        try {

            // resolveThumbnail can throw from the Glide load, so it sits inside this try. An
            // interruption re-enqueues the item, while an ExecutionException gets code 1000.
            final String caption = resolveThumbnail();
            final Message stanza = stanzaFactory.buildMessage(getInputData(), caption);
            connectionManager.getConnection().sendStanza(stanza);
            // Code 2 is written only after sendStanza has returned without throwing.
            return finishWithCode(item.getChatType(), 2);
        } catch (final InterruptedException
                | SmackException.NotConnectedException e) {
            return finishTask(item);
        } catch (final IllegalArgumentException
                | ExecutionException e) {
            return finishWithCode(item.getChatType(), 1000);
        }
    }

    /**
     * Re-enqueues the item for another pass. A null item is skipped, but the work still reports
     * success.
     */
    private Result finishTask(final VideoMessageItem item) {
        if (item != null) {
            WorkerProvider.getMessageWorker().enqueue(item);
        }
        return Result.success();
    }

    private Result finishWithCode(final ChatType chatType, final int code) {

        if (chatType == ChatType.MUC) {
            MucProvider.getRepository().updateUnreadCount(getInputData().getString("id"), code);
        } else if (chatType == ChatType.PRIVATE) {
            ServiceLocator.getChatService().updateUnread(getInputData().getString("id"), code);
        }
        return Result.success();
    }

    /**
     * Returns null when the stored user name or access token is blank. Otherwise it returns the
     * XmppConnectionHolder manager for that pair.
     */
    private XmppConnectionManager openConnection() {

        final AppPreferences preferences = AppPreferences.getInstance();
        final String username = preferences.getUserName();
        final String password = preferences.getAccessToken();
        if (!hasCredentials(username, password)) {
            return null;
        }

        return XmppConnectionHolder.getManager(username, password);
    }

    private String resolveThumbnail()
            throws InterruptedException, ExecutionException {

        // The item is rebuilt from the input data, so the result depends only on getInputData.
        final VideoMessageItem item = VideoMessageItem.fromWorkData(getInputData());
        final String path = item.getPath();
        String thumbnail;
        if (!Strings.isEmptyOrWhitespace(path)) {
            // Glide loads the file at the local path as a Bitmap sized 170 by 110. target.get()
            // blocks this worker thread until the load finishes or fails.
            final FutureTarget<Bitmap> target = Glide.with(getApplicationContext())
                    .load(path)
                    .asBitmap()
                    .into(170, 110);

            try {
                // The bitmap is scaled again to exactly 170 by 110 without filtering, so the
                // encoded thumbnail always has those dimensions.
                final Bitmap bitmap = Bitmap.createScaledBitmap(target.get(), 170, 110, false);
                thumbnail = ImageUtils.encodeToBase64(bitmap);
            } finally {
                // Clearing the target in finally releases the Glide request even when get or
                // encoding throws.
                Glide.clear(target);
            }
            if (thumbnail == null) {
                return "";
            }
        } else {
            // With no local path, the thumbnail URL comes from the MessagePart saved under the
            // item's media id. This lookup runs on the main Realm thread.
            final DefaultRealmThread realmThread = RealmThreads.getMainThread();
            try {
                thumbnail = realmThread.execute(new RealmFunction<String>() {
                    @Override
                    public String apply(final Realm realm) {
                        final RealmQuery<MessagePart> query = realm.where(MessagePart.class);
                        query.equalTo("uid", item.getMediaId());
                        final MessagePart savedPart = query.findFirst();
                        if (savedPart == null) {
                            return "";
                        }
                        return savedPart.getThumbnailUrl();
                    }
                });
            } catch (final ExecutionException | InterruptedException e) {
                // Unlike the Glide branch, a failed Realm lookup doesn't propagate; it yields an
                // empty thumbnail, and the message is still sent.
                return "";
            }
        }

        return thumbnail;
    }

    /**
     * Both values must contain a non-whitespace character. For example, an empty token fails even
     * when the user name is set.
     */
    private boolean hasCredentials(final String username, final String password) {
        if (Strings.isEmptyOrWhitespace(username)) {
            return false;
        }
        return !Strings.isEmptyOrWhitespace(password);
    }
}
