/*
 * Handles the XMPP side of group call signalling. One stanza listener, moved between connections
 * by setConnection, picks up groupchat messages and pubsub event messages and unwraps any MucSub
 * items. dispatch then posts the first recognised signal to the CallEventListener on the main
 * thread. send writes outgoing signals as groupchat messages. Incoming signals are dropped until
 * setRepository has been called.
 */
package com.cylevel.youchat.groupcall.session;

import android.util.Log;

import com.cylevel.youchat.groupcall.data.xmpp.AcceptExtension;
import com.cylevel.youchat.groupcall.data.xmpp.DeleteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallExtension;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.groupcall.domain.contracts.CallEventListener;
import com.cylevel.youchat.util.ThreadUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jxmpp.util.XmppStringUtils;

/**
 * Carries the group call signals over XMPP. A signal goes to the call's group chat room as a
 * groupchat message; the ones other members send there, directly or wrapped in a MucSub event, are
 * handed to the repository on the main thread. The sender is given as room/member@youchat, the
 * form the group call pushes use.
 */
public class GroupCallSignalingManager {
    private static final String TAG = "GroupCallSignaling";

    /**
     * send copies this field to a local variable, so the connection it checks is the same one it
     * sends on.
     */
    private XMPPTCPConnection connection;
    private CallEventListener repository;

    /**
     * Kept in a field so that the same instance can be removed from the old connection when the
     * connection changes.
     */
    private final StanzaListener signalListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (packet instanceof Message) {
                onMessage((Message) packet);
            }
        }
    };

    public GroupCallSignalingManager(XMPPTCPConnection connection) {
        setConnection(connection);
    }

    /**
     * Moves the signal listener to the given connection; the same connection again changes nothing.
     */
    public synchronized void setConnection(XMPPTCPConnection connection) {
        if (this.connection == connection) {
            return;
        }
        if (this.connection != null) {
            this.connection.removeAsyncStanzaListener(signalListener);
        }
        this.connection = connection;
        if (connection != null) {
            // The filter admits any groupchat message or any stanza with a pubsub event;
            // processPacket then ignores stanzas that are not messages.
            connection.addAsyncStanzaListener(signalListener, new OrFilter(MessageTypeFilter.GROUPCHAT,
                    new StanzaExtensionFilter("event", "http://jabber.org/protocol/pubsub#event")));
        }
    }

    public void setRepository(CallEventListener repository) {
        this.repository = repository;
    }

    /**
     * Sends the signal to the room as a groupchat message.
     */
    public void send(String roomJid, ExtensionElement signal) throws SmackException.NotConnectedException {
        XMPPTCPConnection connection = this.connection;
        // Nothing is queued: with no connection, or before authentication, the caller gets
        // NotConnectedException and the signal is not sent.
        if (connection == null || !connection.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }
        Message message = new Message(roomJid, Message.Type.groupchat);
        message.addExtension(signal);
        connection.sendStanza(message);
    }

    private void onMessage(Message message) {
        // A message without a pubsub event is handled as a direct room message. One whose event is
        // not an items event is dropped.
        EventElement event = message.getExtension("event", "http://jabber.org/protocol/pubsub#event");
        if (event == null) {
            dispatch(message);
            return;
        }
        if (!(event.getEvent() instanceof ItemsExtension)) {
            return;
        }
        for (ExtensionElement item : ((ItemsExtension) event.getEvent()).getItems()) {
            // Items without a payload are skipped. Each payload's XML is reparsed as a full
            // stanza, so the wrapped message's from and extensions are read as if it had arrived
            // directly.
            if (!(item instanceof PayloadItem) || ((PayloadItem<?>) item).getPayload() == null) {
                continue;
            }
            try {
                Stanza wrapped = PacketParserUtils.parseStanza(((PayloadItem<?>) item).getPayload().toXML().toString());
                if (wrapped instanceof Message) {
                    dispatch((Message) wrapped);
                }
            } catch (Exception e) {
                // A failing item is logged and skipped, and the remaining items in the same event
                // are still dispatched.
                Log.w(TAG, "Unreadable MucSub item", e);
            }
        }
    }

    private void dispatch(Message message) {
        // Copied to a final local variable for the posted Runnable; while it is null, every
        // message is dropped.
        final CallEventListener repository = this.repository;
        String room = XmppStringUtils.parseBareJid(message.getFrom());
        String member = XmppStringUtils.parseResource(message.getFrom());
        // A from with no resource names no member and is ignored.
        if (repository == null || member.isEmpty()) {
            return;
        }
        if (!member.contains("@")) {
            // A bare member id gains the youchat domain, so from takes the room/member@youchat
            // form: room@conf/alice gives room@conf/alice@youchat.
            member = XmppStringUtils.completeJidFrom(member, "youchat");
        }
        final String from = room + "/" + member;
        // Signals from the archive or the offline store are history, not live events.
        final boolean delayed = DelayInformationManager.isDelayedStanza(message);

        final ExtensionElement propose = message.getExtension(GroupCallProposeExtension.ELEMENT, GroupCallExtension.NAMESPACE);
        final ExtensionElement accept = message.getExtension(AcceptExtension.ELEMENT, GroupCallExtension.NAMESPACE);
        final ExtensionElement end = message.getExtension(GroupCallDeclineExtension.ELEMENT, GroupCallExtension.NAMESPACE);
        final ExtensionElement delete = message.getExtension(DeleteExtension.ELEMENT, GroupCallExtension.NAMESPACE);
        final ExtensionElement invite = message.getExtension(InviteExtension.ELEMENT, GroupCallExtension.INVITE_NAMESPACE);
        // A message carrying none of the five signals never reaches the main thread.
        if (propose == null && accept == null && end == null && delete == null && invite == null) {
            return;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // At most one signal per message is handed on, in this priority: propose, accept,
                // end, delete, invite. The instanceof checks skip any element that was not parsed
                // as its signal class.
                if (propose instanceof GroupCallProposeExtension) {
                    repository.onPeerMessage(from, (GroupCallProposeExtension) propose, delayed);
                } else if (accept instanceof AcceptExtension) {
                    repository.onStateUpdate(from, (AcceptExtension) accept, delayed);
                } else if (end instanceof GroupCallDeclineExtension) {
                    repository.onCallDeclined(from, (GroupCallDeclineExtension) end, delayed);
                } else if (delete instanceof DeleteExtension) {
                    repository.onJoinUpdate(from, (DeleteExtension) delete, delayed);
                } else if (invite instanceof InviteExtension) {
                    repository.onRoomMessage(from, (InviteExtension) invite, delayed);
                }
            }
        });
    }
}
