/*
 * Owns one Smack XMPP TCP connection for the app, running connect and login on the handler from
 * HandlerHolder.getInHandler and sending presence stanzas on the one from getOutHandler. The
 * constructor sets process-wide Smack defaults, builds a TLS context whose server check defers to
 * ApiClient certificate verification, and configures the connection. connectDeferred queues
 * connectInternal at the front of the connect handler's queue, and the outcome comes back through
 * ConnectionCallback. A rejected certificate or a SASL authorization failure calls reconnect,
 * which logs out, clears preferences and restarts the process.
 */
package com.cylevel.youchat.api.xmpp;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.cylevel.youchat.App;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.threading.HandlerHolder;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.compression.Java7ZlibInputOutputStream;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XmppManager {
    /**
     * Created eagerly when the class loads, so the constructor runs once.
     */
    private static final XmppManager instance = new XmppManager();
    private final Handler connectHandler;
    private final Handler mainHandler;
    private boolean connecting = false;
    private boolean reconnectEnabled = true;
    private XMPPTCPConnection connection;

    private XmppManager() {
        // These settings are global to Smack: every new connection has reconnection enabled, and
        // the reply timeout is 30000 ms, which is 30 seconds.
        ReconnectionManager.setEnabledPerDefault(true);
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        // The zlib compression handler is registered only on API 19 (KitKat) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SmackConfiguration.addCompressionHandler(new Java7ZlibInputOutputStream());
        }
        connectHandler = HandlerHolder.getInHandler();
        mainHandler = HandlerHolder.getOutHandler();
        android.support.v4.content.LocalBroadcastManager.getInstance(App.getAppContext());

        SSLContext context = null;
        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                // Checks the server chain against the pinned certificates; a mismatch logs out and rejects the chain.
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String type) throws CertificateException {

                    Log.d("XMPPApi", type + certs);

                    try {
                        // The array is copied into a list because verifyCertificates takes one,
                        // and it is checked against the fixed XMPP host name.
                        ApiClient.getInstance().verifyCertificates("im.messenger.example", new ArrayList<X509Certificate>(Arrays.asList(certs)));
                    } catch (SSLPeerUnverifiedException e) {
                        Log.w("XMPPApi", "WARNING: INVALID SERVER CERTIFICATES");
                        // reconnect blocks inside the TLS handshake, for up to 8 seconds in
                        // logout, before the exception below rejects the chain.
                        reconnect();
                        throw new CertificateException("Invalid server certificates", e);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array means no issuers are advertised for client certificates.
                    return new X509Certificate[0];
                }
            }}, null);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        // Port 5222 is the standard XMPP client port, and SecurityMode.required makes the
        // connection fail instead of continuing without TLS. Because setSendPresence is false,
        // login sends no initial presence, which is left to sendPresence.
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setHost("im.messenger.example")
                .setPort(5222)
                .setServiceName("youchat")
                .setResource(AppPreferences.getInstance().getServiceResource())
                .setLegacySessionDisabled(false)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCustomSSLContext(context)
                .setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String host, SSLSession session) {
                        // Only the exact host string "youchat" passes; any other host fails
                        // verification.
                        if (host.equals("youchat")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .setCompressionEnabled(true)
                .setSendPresence(false)
                .setDebuggerEnabled(false);
        connection = new XMPPTCPConnection(builder.build());
    }

    /**
     * Only the SASL failures not-authorized and bad-auth mark the account as logged in on another
     * device and trigger reconnect; any other exception is ignored here.
     */
    private void handleSaslError(Exception e) {
        if (e instanceof SASLErrorException) {
            String saslError = ((SASLErrorException) e).getSASLFailure().getSASLErrorString();
            if (saslError.equalsIgnoreCase("not-authorized") || saslError.equalsIgnoreCase("bad-auth")) {
                AppPreferences.getInstance().setLoginAnotherDevice(true);
                reconnect();
            }
        }
    }

    // Logging is disabled.
    public static void log(String s) {
    }

    /**
     * Runs on the mainHandler thread. The callback gets true once the stanza is handed to the
     * connection, and false if the connection is not connected.
     */
    private void sendPresenceNow(Presence packet, PresenceCallback callback) {
        try {
            connection.sendStanza(packet);
            if (callback != null) callback.onResult(true);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            if (callback != null) callback.onResult(false);
        }
    }

    /**
     * An authenticated call without force reports success at once. A forced call first disconnects
     * with an available presence and then connects again. Every later return passes through the
     * finally block, so the callback is invoked once per call.
     */
    private void connectInternal(boolean force, ConnectionCallback callback) {
        if (isConnected() && !force) {
            if (callback != null) callback.onResult(true);
            return;
        }
        if (isConnected() && force) {
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.available);

            try {
                connection.disconnect(presence);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

        boolean isAuthenticatedAfter = false;

        try {
            connecting = true;

            AppPreferences pref = AppPreferences.getInstance();
            String username = pref.getUserName();
            String password = pref.getAccessToken();

            // Without a stored user name, automatic reconnect is switched off; the finally block
            // still reports the current state.
            if (username == null) {
                reconnectEnabled = false;
                connecting = false;
                return;
            }

            try {
                // AlreadyConnectedException counts as connected and falls through to login.
                connection.connect();
            } catch (SmackException.AlreadyConnectedException e) {
                log("Already connected");
            } catch (SmackException | IOException | XMPPException e) {
                reconnectEnabled = true;
                connecting = false;
                return;
            }

            connecting = false;

            if (!connection.isAuthenticated()) {
                try {
                    connection.login(username, password);
                    // After a successful login the finally block reads the connection, normally
                    // reporting true.
                    return;
                } catch (XMPPException e) {
                    Log.e("XMPPApi", "Already logged in");
                    handleSaslError(e);
                } catch (SmackException | IOException e) {
                    Log.e("XMPPApi", "Already logged in");
                    e.printStackTrace();
                }
                reconnectEnabled = true;
            }
        } finally {
            if (callback != null) {
                // The result is read from the connection rather than tracked in a local variable,
                // so it matches the real state whichever path was taken.
                isAuthenticatedAfter = connection.isConnected() && connection.isAuthenticated();
                callback.onResult(isAuthenticatedAfter);
            }
        }
    }

    public static XmppManager getInstance() {
        return instance;
    }

    public Handler getConnectHandler() {
        return connectHandler;
    }

    /**
     * Not forced, so an already-authenticated connection just reports true.
     */
    public void connect(ConnectionCallback callback) {
        connectDeferred(false, callback);
    }

    public void sendPresence(final Presence presence, final PresenceCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendPresenceNow(presence, callback);
            }
        });
    }

    /**
     * Blocks the caller for up to 8 seconds while a single-thread executor disconnects the
     * connection held by XmppConnectionHolder for the stored user key and token, not this class's
     * own connection. It then clears preferences and, if asked, restarts the process through
     * ProcessPhoenix. On interruption, failure or timeout, preferences are still cleared and the
     * restart still happens.
     */
    public void logout(final boolean shouldRestart) {
        try {
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    XmppConnectionManager manager = XmppConnectionHolder.getManager(AppPreferences.getInstance().getUserKey(), AppPreferences.getInstance().getAccessToken());
                                    if (manager.getConnection() != null) manager.getConnection().disconnect();
                                    AppPreferences.getInstance().clearPreferences();
                                    executor.shutdown();
                                    if (shouldRestart) {
                                        ProcessPhoenix.triggerRebirth(App.getAppContext());
                                    }
                                }
                            }
            ).get(8, TimeUnit.SECONDS);

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.e("XMPPApi", "Unable to logout with disconnect method, force close", e);
            AppPreferences.getInstance().clearPreferences();
            if (shouldRestart) ProcessPhoenix.triggerRebirth(App.getAppContext());
        }
    }

    public void connectDeferred(final boolean force, final ConnectionCallback callback) {
        // postAtFrontOfQueue puts connect requests ahead of pending work, so two quick calls A
        // then B run as B then A.
        connectHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                connectInternal(force, callback);
            }
        });
    }

    public boolean isConnecting() {
        // True only while connection.connect() is running on the connect handler.
        return connecting;
    }

    public boolean isConnected() {
        // Requires both a live socket and an authenticated session.
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    public boolean shouldReconnect() {
        // Starts true, becomes false only after a connect attempt with no stored user name, and is
        // set true again by connect or login failures.
        return reconnectEnabled;
    }

    public void reconnect() {
        // Does not reconnect directly: it logs out with a process restart.
        logout(true);
    }

    /**
     * Invoked on the thread of the handler from HandlerHolder.getOutHandler.
     */
    public interface PresenceCallback {
        void onResult(boolean isSucceed);
    }

    /**
     * Invoked on the connect handler's thread.
     */
    public interface ConnectionCallback {
        void onResult(boolean isSucceed);
    }
}
