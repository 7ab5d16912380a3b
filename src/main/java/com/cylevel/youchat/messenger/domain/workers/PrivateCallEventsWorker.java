/*
 * Sends one XMPP stanza built from the work input, using the stored login. doWork gets a
 * connection manager from XmppConnectionHolder with the saved user name and access token and calls
 * connect. It then builds the pipeline item and its stanza and sends it only when the connection
 * is authenticated. Missing credentials, a SmackException on connect, a null item or stanza, and a
 * not-connected error all end the work with Result.success(), so WorkManager does not retry.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Stanza;

public class PrivateCallEventsWorker extends Worker {

    public PrivateCallEventsWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Both values must pass the Strings.isEmptyOrWhitespace check; if either fails, no connection is attempted.
     */
    private boolean hasCredentials(String login, String password) {
        if (Strings.isEmptyOrWhitespace(login)) {
            return false;
        }
        if (Strings.isEmptyOrWhitespace(password)) {
            return false;
        }
        return true;
    }

    private XmppConnectionManager getConnection() {
        AppPreferences preferences = AppPreferences.getInstance();
        String login = preferences.getUserName();
        // The access token is passed as the password to XmppConnectionHolder.getManager.
        String password = preferences.getAccessToken();
        if (!hasCredentials(login, password)) {
            return null;
        }
        return XmppConnectionHolder.getManager(login, password);
    }

    @NonNull
    @Override
    public Result doWork() {
        XmppConnectionManager connectionManager = getConnection();
        if (connectionManager == null) {
            return Result.success();
        }
        try {
            // A SmackException here ends the work before the input is even parsed.
            connectionManager.connect();
        } catch (SmackException e) {
            return Result.success();
        }
        try {
            PipelineItem item = PipelineItemFactory.create(getInputData());
            if (item == null) {
                return Result.success();
            }
            // A null stanza is treated as nothing to send, not as an error.
            Stanza stanza = item.toStanza();
            if (stanza == null) {
                return Result.success();
            }
            // An unauthenticated connection is turned into NotConnectedException, so it shares the
            // catch below with the same exception from sendStanza.
            if (connectionManager.getConnection().isAuthenticated()) {
                connectionManager.getConnection().sendStanza(stanza);
            } else {
                throw new SmackException.NotConnectedException("Connection is not authorised for stanza sending");
            }
        } catch (SmackException.NotConnectedException e) {
            return Result.success();
        }
        return Result.success();
    }

}
