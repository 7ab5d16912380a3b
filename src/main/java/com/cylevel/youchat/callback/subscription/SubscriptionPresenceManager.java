/*
 * Listens for subscribe presence stanzas on each XMPP connection and hands the sender's bare
 * address to a single handler. The static listener creates one manager per new connection and
 * passes it to the sync manager's register method. Stanzas that arrive while no handler is set are
 * dropped.
 */
package com.cylevel.youchat.callback.subscription;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Stanza;

import com.cylevel.youchat.ServiceLocator;

public class SubscriptionPresenceManager extends Manager {
    /**
     * Weak keys so managers go away with their connections; access is synchronized in
     * getInstanceFor.
     */
    private static final Map<XMPPConnection, SubscriptionPresenceManager> instances = new WeakHashMap<>();

    private PresenceHandler handler;

    static {
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                SubscriptionPresenceManager presenceManager = getInstanceFor(connection);
                ServiceLocator.getSyncManager().register(presenceManager);
            }
        });
    }

    public static synchronized SubscriptionPresenceManager getInstanceFor(XMPPConnection connection) {
        SubscriptionPresenceManager manager = instances.get(connection);

        if (null == manager) {
            manager = new SubscriptionPresenceManager(connection);
            instances.put(connection, manager);
        }

        return manager;
    }

    private SubscriptionPresenceManager(XMPPConnection connection) {
        super(connection);
        // The filter passes only presence stanzas of type subscribe, delivered through Smack's
        // asynchronous listener path.
        connection.addAsyncStanzaListener(new PresenceListener(), PresenceTypeFilter.SUBSCRIBE);
    }

    public void setHandler(PresenceHandler handler) {
        this.handler = handler;
    }

    private class PresenceListener implements StanzaListener {
        @Override
        public void processPacket(Stanza packet) {
            // Strips the resource, so user@host/phone becomes user@host and requests from any
            // device map to one address.
            final String from = org.jxmpp.util.XmppStringUtils.parseBareJid(packet.getFrom());
            if (null != handler) {
                handler.handleRequest(from);
            }
        }
    }

    interface PresenceHandler {
        void handleRequest(String phone);
    }
}
