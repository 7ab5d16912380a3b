/*
 * Sends a plain chat message as an XMPP stanza over the shared connection from
 * XmppConnectionHolder. doWork opens and connects the connection, builds the Message from the
 * input data with a null caption, and sends it only when the connection is authenticated. Blank
 * credentials mark the message id with code 1000. A failed connect, or an unauthenticated or
 * dropped connection, re-enqueues a MessageItem rebuilt from the input data, and a sent stanza
 * marks the id with code 2. All outcomes return Result.success.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.pipeline.items.MessageItem;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.util.AppPreferences;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public class PrivateMessageSendWorker extends Worker {

    /**
     * Obtained from WorkerProvider in the constructor. It builds the outgoing Message from the raw
     * input data.
     */
    private StanzaItemFactory stanzaFactory;

    public PrivateMessageSendWorker(Context context, WorkerParameters params) {
        super(context, params);
        stanzaFactory = WorkerProvider.getAttachmentWorker();
    }

    @NonNull
    @Override
    public Result doWork() {

        final XmppConnectionManager connectionManager = openConnection();
        if (connectionManager == null) {
            // Missing credentials can't be resolved by retrying, so the message is marked with
            // code 1000 straight away.
            return finishWithCode(1000);
        }

        try {
            connectionManager.connect();
        } catch (final SmackException e) {
            // The item is rebuilt from the input data only when a retry is needed; the success
            // path never creates it.
            return finishTask(MessageItem.createFromWorkData(getInputData()));
        }

        try {

            // A null caption is passed because a text message has no attachment thumbnail.
            final Message stanza = stanzaFactory.buildMessage(getInputData(), null);
            // An unauthenticated connection is turned into NotConnectedException, so it takes the
            // same re-enqueue path as a dropped connection.
            if (!connectionManager.getConnection().isAuthenticated()) {
                final String message = "Connection is not authorised for message sending";
                throw new SmackException.NotConnectedException(message);
            }
            connectionManager.getConnection().sendStanza(stanza);
            // Code 2 is written only after sendStanza has returned without throwing.
            return finishWithCode(2);
        } catch (final SmackException.NotConnectedException e) {
            return finishTask(MessageItem.createFromWorkData(getInputData()));
        }
    }

    private Result finishTask(final PipelineItem item) {
        if (item != null) {
            WorkerProvider.getMessageWorker().enqueue(item);
        }
        return Result.success();
    }

    private Result finishWithCode(final int code) {

        // The input data must hold a ChatType name under chatItemKey. Otherwise ChatType.valueOf
        // throws: NullPointerException for a missing value, IllegalArgumentException for an
        // unknown name.
        final ChatType chatType = ChatType.valueOf(getInputData().getString(MessageItem.chatItemKey));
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

    /**
     * Both values must contain a non-whitespace character. An empty or whitespace-only value makes
     * the credentials unusable.
     */
    private boolean hasCredentials(final String username, final String password) {
        if (Strings.isEmptyOrWhitespace(username)) {
            return false;
        }
        return !Strings.isEmptyOrWhitespace(password);
    }
}
