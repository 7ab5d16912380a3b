/*
 * Keeps one Smack manager per XMPP connection and exposes that connection. The static listener
 * creates a manager for every connection made after this class loads.
 */
package com.cylevel.youchat.callback;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;

public class ChatManager extends Manager {

    static {
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                getInstanceFor(connection);
            }
        });
    }

    /**
     * Weak keys let a manager be dropped once its connection is no longer referenced elsewhere.
     */
    private static final Map<XMPPConnection, ChatManager> instances = new WeakHashMap<>();

    public ChatManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Synchronized so concurrent callers for the same connection share one instance.
     */
    public synchronized static ChatManager getInstanceFor(XMPPConnection connection) {
        ChatManager instance = instances.get(connection);

        if (null == instance) {
            instance = new ChatManager(connection);
            instances.put(connection, instance);
        }

        return instance;
    }

    public XMPPConnection getConnection() {
        return connection();
    }
}
