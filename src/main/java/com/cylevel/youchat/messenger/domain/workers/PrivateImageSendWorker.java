/*
 * Sends an image message as an XMPP stanza over the shared connection taken from
 * XmppConnectionHolder. doWork builds the item from the input data, opens and connects the
 * connection, resolves a caption, and has the stanza factory build the Message from the input data
 * and that caption. Connection failures re-enqueue the item for another pass. Missing credentials
 * or an IllegalArgumentException mark the message id with code 1000, and a sent stanza marks it
 * with code 2. All outcomes return Result.success.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.pipeline.items.ImageMessageItem;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ImageUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.concurrent.ExecutionException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class PrivateImageSendWorker extends Worker {

    /**
     * Taken from WorkerProvider in the constructor and used only to turn the input data plus a
     * caption into a Message.
     */
    private StanzaItemFactory stanzaFactory;

    public PrivateImageSendWorker(Context context, WorkerParameters params) {
        super(context, params);
        stanzaFactory = WorkerProvider.getAttachmentWorker();
    }

    @NonNull
    @Override
    public Result doWork() {

        final ImageMessageItem item = ImageMessageItem.fromWorkData(getInputData());
        // A null result means the stored user name or access token is blank.
        final XmppConnectionManager connectionManager = openConnection();

        if (connectionManager != null) {
            try {
                connectionManager.connect();
            } catch (final SmackException e) {
                // A failed connect re-enqueues the item rather than marking it, so sending is
                // tried again once the queue runs.
                return finishTask(item);
            }
        } else {
            // Without credentials the connection can't be opened at all, so the message is marked
            // with code 1000 instead of being retried.
            return finishWithCode(item.getChatType(), 1000);
        }

        try {

            // The caption is resolved before building the stanza because the factory needs it as
            // its second argument.
            final String caption = resolveCaption();
            final Message stanza = stanzaFactory.buildMessage(getInputData(), caption);
            connectionManager.getConnection().sendStanza(stanza);
            // Code 2 is written only after sendStanza has returned without throwing.
            return finishWithCode(item.getChatType(), 2);
        } catch (final SmackException.NotConnectedException e) {
            return finishTask(item);
        } catch (final IllegalArgumentException e) {
            // An IllegalArgumentException, from building the stanza or the thumbnail, is treated
            // as unrecoverable and gets code 1000 rather than a retry.
            return finishWithCode(item.getChatType(), 1000);
        }
    }

    private Result finishTask(final ImageMessageItem item) {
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
     * Reads the user name and access token from AppPreferences and returns null when either is
     * blank. Otherwise it asks XmppConnectionHolder for the manager bound to that pair.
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

    /**
     * Never returns null. A path that passes the Strings.isEmptyOrWhitespace check yields a thumbnail from ImageUtils.
     * Otherwise the thumbnail URL of the saved MessagePart with a matching uid is used, or "" when
     * there is no such part or the lookup fails.
     */
    private String resolveCaption() {

        // The item is rebuilt from the input data instead of being passed in, so this method
        // depends only on getInputData.
        final ImageMessageItem item = ImageMessageItem.fromWorkData(getInputData());
        final String imagePath = item.getPath();
        String caption;
        if (!Strings.isEmptyOrWhitespace(imagePath)) {
            caption = ImageUtils.createThumbnail(imagePath);
        } else {
            // The lookup runs on the main Realm thread, and execute waits for its result, which is
            // why it can throw ExecutionException or InterruptedException.
            final DefaultRealmThread realmThread = RealmThreads.getMainThread();
            caption = "";
            try {
                caption = realmThread.execute(new RealmFunction<String>() {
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
                // the lookup failed, so the caption stays empty
            }
        }

        return caption == null ? "" : caption;
    }

    /**
     * Both values must contain a non-whitespace character. For example, a user name of "  " fails
     * even when the token is set.
     */
    private boolean hasCredentials(final String username, final String password) {
        if (Strings.isEmptyOrWhitespace(username)) {
            return false;
        }
        return !Strings.isEmptyOrWhitespace(password);
    }
}
