/*
 * Sends an arbitrary pipeline item as an XMPP stanza over the shared connection from
 * XmppConnectionHolder. doWork opens and connects the connection, rebuilds the item from the input
 * data, converts it with toStanza, and sends it only when the connection is authenticated. Every
 * failure path, including blank credentials, a failed connect, a null stanza and an
 * unauthenticated connection, re-enqueues a freshly rebuilt item. No status code is written. A
 * null item ends the work, and every path returns Result.success.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.util.AppPreferences;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Stanza;

public class StanzaSendWorker extends Worker {

    public StanzaSendWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        final XmppConnectionManager connectionManager = openConnection();
        if (connectionManager == null) {
            // Unlike the message send workers, missing credentials re-enqueue the item here
            // instead of writing a status code.
            return finishTask(PipelineItemFactory.create(getInputData()));
        }

        try {
            connectionManager.connect();
        } catch (final SmackException e) {
            return finishTask(PipelineItemFactory.create(getInputData()));
        }

        try {

            // The item is built inside the try, so a null item is simply dropped once the
            // connection is up.
            final PipelineItem item = PipelineItemFactory.create(getInputData());
            if (item == null) {
                return Result.success();
            }

            final Stanza stanza = item.toStanza();
            if (stanza == null) {
                // A null stanza means the item can't be sent yet. A new item is built from the
                // input data and queued for another pass.
                final PipelineItem retryItem = PipelineItemFactory.create(getInputData());
                return finishTask(retryItem);
            } else {
                // An unauthenticated connection is turned into NotConnectedException, so it shares
                // the re-enqueue path with a dropped connection.
                if (!connectionManager.getConnection().isAuthenticated()) {
                    final String message = "Connection is not authorised for stanza sending";
                    throw new SmackException.NotConnectedException(message);
                }
                connectionManager.getConnection().sendStanza(stanza);
                return Result.success();
            }
        } catch (final SmackException.NotConnectedException e) {
            return finishTask(PipelineItemFactory.create(getInputData()));
        }
    }

    /**
     * A null item, for example when the input data can't be rebuilt, is not queued, but the work
     * still reports success.
     */
    private Result finishTask(final PipelineItem item) {
        if (item != null) {
            WorkerProvider.getMessageWorker().enqueue(item);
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
     * Both values must contain a non-whitespace character for the connection to be opened.
     */
    private boolean hasCredentials(final String username, final String password) {
        if (Strings.isEmptyOrWhitespace(username)) {
            return false;
        }
        return !Strings.isEmptyOrWhitespace(password);
    }
}
