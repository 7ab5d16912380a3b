/*
 * Connects a Smack XMPPConnection to the app's ChatEventListeners. It registers async stanza
 * listeners, each filtered by an extension, for incoming data messages, delivery and displayed
 * receipts, receipt requests, chat states, errors, sent carbons, archive notices, deletes and
 * self-display notices. Each handler reduces a stanza to ids or a ChatMessage and fans it out
 * through a notify method to every registered listener. The connection is attached once, in the
 * constructor or in attachConnection, and its authentication state is exposed as LiveData. The
 * only outgoing traffic is receipts sent by sendMessage, which drops them silently unless the
 * connection is authenticated.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.cylevel.youchat.api.chatstate.ChatStateManager;
import com.cylevel.youchat.api.client.stanza.extensions.ApiMessageHelper;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.callback.ChatManager;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;
import com.cylevel.youchat.chat.send.extensions.SelfDisplayExtension;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MessageFactory;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.muc.repository.remote.ArchivedExtension;
import com.cylevel.youchat.muc.repository.remote.LangTextExtension;
import com.cylevel.youchat.util.StringUtils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.AbstractConnectionClosedListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.filter.DelayedStanzaFilter;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.util.XmppStringUtils;

public class XmppChatManager implements ChatSession {

    /**
     * CopyOnWriteArraySet keeps listeners in registration order and ignores a repeated add of the same
     * instance, so each listener hears each event once.
     */
    private final Set<ChatEventListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Written only with postValue, because connection callbacks arrive off the main thread. Its
     * first value is seeded when the listeners are registered.
     */
    private MutableLiveData<Boolean> connectedState = new MutableLiveData<>();

    /**
     * Null until a connection is attached. A non-null value shows that the listeners are
     * registered, and sendStanza dereferences it, so sendMessage needs an attached connection.
     */
    private ChatManager connectionHelper;
    /**
     * Assigned in registerListeners; the incoming-message and chat-state handlers read it.
     */
    private ChatStateManager chatStateManager;
    private DeliveryReceiptListener deliveryListener;
    private DisplayedReceiptListener displayedListener;

    private XmppChatManager(XMPPConnection connection) {
        if(connection != null) {
            connectionHelper = ChatManager.getInstanceFor(connection);
            registerListeners(connection);
        }
    }

    @Override
    public synchronized void setRepository(ChatEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public LiveData<Boolean> getConnectionState() {
        return connectedState;
    }

    /**
     * Sent-carbon messages go to updateMessageId, while incoming ones go to storeMessage through
     * notifyIncoming.
     */
    private void notifyMessage(ChatMessage message) {
        for (ChatEventListener listener : listeners) {
            listener.updateMessageId(message);
        }
    }

    /**
     * Returns silently without a connection or before authentication. A disconnect that happens
     * between the check and the send is swallowed too, so callers never learn whether a receipt
     * went out.
     */
    private void sendStanza(Message message) {
        XMPPConnection connection = connectionHelper.getConnection();
        if(connection == null || !connection.isAuthenticated()) {
            return;
        }
        try {
            connection.sendStanza(message);
        } catch (org.jivesoftware.smack.SmackException.NotConnectedException e) {
            // the connection dropped after the check: dropped silently as well
        }
    }

    /**
     * Compares the from and to addresses after both pass through XmppStringUtils.parseBareJid. The delete
     * listener uses the result to choose which side names the peer.
     */
    private boolean isOwnStanza(Stanza packet) {
        return XmppStringUtils.parseBareJid(packet.getFrom()).equals(XmppStringUtils.parseBareJid(packet.getTo()));
    }

    /**
     * The connection may be null; attachConnection can supply one later.
     */
    public static ChatSession create(XMPPConnection connection) {
        return new XmppChatManager(connection);
    }

    @Override
    public void attachConnection(XMPPConnection connection) {

        // Only the first connection is kept. Later calls return early, so no listener is ever
        // registered twice on this manager.
        if(connectionHelper != null) {
            return;
        }

        connectionHelper = ChatManager.getInstanceFor(connection);
        registerListeners(connection);
    }

    private void notifyIncoming(ChatMessage message) {
        for (ChatEventListener listener : listeners) {
            listener.storeMessage(message, false);
        }
    }

    private void notifySelfDisplayed(MessageSnapshot snapshot) {
        for (ChatEventListener listener : listeners) {
            listener.enqueueMessage(snapshot);
        }
    }

    private void notifyReceived(String id, long archiveId) {
        for (ChatEventListener listener : listeners) {
            listener.updateDeliveryState(id, archiveId);
        }
    }

    /**
     * Every displayed receipt is forwarded as setPresence with the fixed value 0.
     */
    private void notifyDisplayed(String id) {
        for (ChatEventListener listener : listeners) {
            listener.setPresence(id, 0L);
        }
    }

    private void notifyEdited(String jid, String messageId) {
        for (ChatEventListener listener : listeners) {
            listener.showTypingIndicator(jid, messageId);
        }
    }

    private void notifyUpdated(String jid, String messageId) {
        for (ChatEventListener listener : listeners) {
            listener.sendFriendRequest(jid, messageId);
        }
    }

    private void notifyDelivered(String uid, long archiveId) {
        for (ChatEventListener listener : listeners) {
            listener.setLastMessageTime(uid, archiveId);
        }
    }

    private void notifyDeleted(String withJid, String uid) {
        for (ChatEventListener listener : listeners) {
            listener.renameChat(withJid, uid);
        }
    }

    /**
     * Each listener is async, so handlers run off the caller thread and may overlap. Iterating the
     * CopyOnWriteArraySet walks a snapshot, so an add during dispatch does not disturb a loop
     * already in progress.
     */
    private void registerListeners(XMPPConnection connection) {
        // Incoming messages
        connection.addAsyncStanzaListener(new IncomingMessageListener(), new AndFilter(
                MessageTypeFilter.NORMAL_OR_CHAT,
                new StanzaExtensionFilter(new DataExtension()),
                 // Exclude all delayed messages
                DelayedStanzaFilter.NOT_DELAYED_STANZA,
                // Exclude offline messages
                new NotFilter(new StanzaExtensionFilter(new OfflineMessageInfo()))));

        // Listen for delivery receipts and notify about received ACKs
        deliveryListener = new DeliveryReceiptListener();
        // Matches normal or chat messages that carry a "received" element in the receipts
        // namespace.
        AndFilter deliveryFilter = new AndFilter(StanzaTypeFilter.MESSAGE,
                new StanzaExtensionFilter("received", DeliveryReceipt.NAMESPACE),
                MessageTypeFilter.NORMAL_OR_CHAT);
        connection.addAsyncStanzaListener(deliveryListener, deliveryFilter);

        // Listen for displayed receipts and notify about displayed messages
        displayedListener = new DisplayedReceiptListener();
        // Unlike the delivery filter, this one does not restrict the message type; it needs only a
        // "displayed" element in "urn:xmpp:receipts".
        AndFilter displayedFilter = new AndFilter(StanzaTypeFilter.MESSAGE,
                new StanzaExtensionFilter("displayed", "urn:xmpp:receipts"));
        connection.addAsyncStanzaListener(displayedListener, displayedFilter);

        // Send delivery receipts when message is received
        AndFilter requestFilter = new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT,
                StanzaTypeFilter.MESSAGE,
                new StanzaExtensionFilter(new DeliveryReceiptRequest()));
        // The handler answers each request through sendMessage with status 3.
        connection.addAsyncStanzaListener(new ReceiptRequestListener(), requestFilter);

        // CHAT state and states receiving
        chatStateManager = ChatStateManager.getInstance(connection);
        // The filter only requires the chat-state extension. Only chat-type messages update the
        // state, keyed by the sender's bare JID.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                Message message = (Message)packet;
                ChatStateExtension stateExt =
                        (ChatStateExtension) packet.getExtension(ChatStateExtension.NAMESPACE);

                if (message.getType().equals(Message.Type.chat)) {
                    String jid = XmppStringUtils.parseBareJid(message.getFrom());
                    chatStateManager.setLocalChatState(jid, stateExt.getChatState());
                }
            }
        },new AndFilter(new StanzaExtensionFilter(ChatStateExtension.NAMESPACE)));

        // The connection listener is registered last; it posts the current authentication state as
        // its final step.
        registerErrorListener(connection);
        registerCarbonListener(connection);
        registerMamListener(connection);
        registerDeleteListener(connection);
        registerConnectionListener(connection);
        registerSelfDisplayListener(connection);
    }

    /**
     * A chat stanza with a "self-disp" element (the partner's displayed receipt of a timed message)
     * becomes a MessageSnapshot of the chat with the partner's bare JID. The snapshot holds the local
     * arrival time plus the timestamp carried in the extension.
     */
    private void registerSelfDisplayListener(XMPPConnection connection) {
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {

                // The filter guarantees this extension is present, so ext is not null here.
                SelfDisplayExtension ext = (SelfDisplayExtension) packet.getExtension("self-disp", "urn:yc:msg:sd:0");

                String uid = ext.getUid();
                long timestamp = ext.getTimestamp();
                String jid = XmppStringUtils.parseBareJid(packet.getFrom());

                // Snapshot arguments: the uid, the partner's bare JID, the local time in
                // milliseconds, and the extension's timestamp.
                MessageSnapshot snapshot = ServiceHolder
                        .getExpiredMessageWorker()
                        .createSnapshot(uid, jid, new Date().getTime(), timestamp);

                notifySelfDisplayed(snapshot);
            }
        }, new AndFilter(MessageTypeFilter.CHAT, new StanzaExtensionFilter("self-disp", "urn:yc:msg:sd:0")));
    }

    /**
     * Handles error messages only when the condition is service_unavailable and the stanza carries
     * the "yc" data extension. Session-terminated text is ignored, privacy-limitation text goes to
     * notifyUpdated, and anything else, including a missing text element, goes to notifyEdited.
     * Both notifications pass the full "from" address, not the bare JID.
     */
    private void registerErrorListener(XMPPConnection connection) {
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {

                XMPPError error = packet.getError();

                if(error == null) {
                    return;
                }

                if(XMPPError.Condition.service_unavailable != error.getCondition()) {
                    return;
                }

                DataExtension ext = (DataExtension) packet.getExtension("yc", "urn:yc:message:data");

                if(ext == null) {
                    return;
                }

                // Both checks read the same text element, so at most one of them can match. An
                // error with no text element therefore falls through to notifyEdited.
                if(isSessionTerminated(error)) {
                    return;
                } else if(isPrivacyLimitation(error)) {
                    notifyUpdated(packet.getFrom(), ext.getId());
                } else {
                    notifyEdited(packet.getFrom(), ext.getId());
                }
            }

            private boolean isPrivacyLimitation(XMPPError error) {
                LangTextExtension textExt = (LangTextExtension) error.getExtension("text", "ej:urn:ietf:params:xml:ns:xmpp-stanzas");

                if(textExt == null) {
                    return false;
                }

                return "privacy-limitation".equals(textExt.getText());
            }

            private boolean isSessionTerminated(XMPPError error) {

                LangTextExtension textExt = (LangTextExtension) error.getExtension("text", "ej:urn:ietf:params:xml:ns:xmpp-stanzas");

                if(textExt == null) {
                    return false;
                }

                return "User session terminated".equals(textExt.getText());
            }
        }, MessageTypeFilter.ERROR);
    }

    private void registerDeleteListener(XMPPConnection connection) {

        connection.addAsyncStanzaListener(new StanzaListener() {

            @Override
            public void processPacket(Stanza packet) {
                // Present because the filter requires it. A delete without a uid is ignored.
                DeleteExtension extension = (DeleteExtension) packet.getExtension("delete", "urn:yc:msg:d:0");

                String uid = extension.getUid();

                if(StringUtils.isEmpty(uid)) {
                    return;
                }

                String withJid;

                // When from and to share a bare JID, the stanza came from the account itself, so
                // the peer is read from the extension's withJid; otherwise the sender is the peer.
                if(isOwnStanza(packet)) {
                    withJid = extension.getWithJid();
                } else {
                    withJid = packet.getFrom();
                }

                if(StringUtils.isEmpty(withJid)) {
                    return;
                }

                // Strips any resource so listeners always receive a bare JID for the peer.
                if(!XmppStringUtils.isBareJid(withJid)) {
                    withJid = XmppStringUtils.parseBareJid(withJid);
                }

                notifyDeleted(withJid, uid);
            }

        }, new AndFilter(MessageTypeFilter.CHAT,
                new StanzaExtensionFilter("delete", "urn:yc:msg:d:0")));
    }


    /**
     * Uses ArchivedElement in "urn:xmpp:mam:yc:0", a different element from the ArchivedExtension
     * in "urn:xmpp:mam:tmp" used for carbons and receipt requests. Here the uid and archive id go
     * to notifyDelivered.
     */
    private void registerMamListener(XMPPConnection connection) {
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                ArchivedElement archivedElement = (ArchivedElement) packet.getExtension("archived", "urn:xmpp:mam:yc:0");
                String uid = archivedElement.getUid();
                long timestamp = archivedElement.getArchiveId();
                notifyDelivered(uid, timestamp);
            }
        }, new AndFilter(MessageTypeFilter.CHAT, new StanzaExtensionFilter("archived", "urn:xmpp:mam:yc:0")));
    }

    /**
     * Only "sent" carbons reach this handler, meaning stanzas this account sent from another
     * resource.
     */
    private void registerCarbonListener(XMPPConnection connection) {
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                if(stanza instanceof Message) {
                    final CarbonExtension carbon = (CarbonExtension) stanza.getExtension(
                            CarbonExtension.NAMESPACE);
                    final Forwarded fwd = carbon.getForwarded();
                    final Stanza forwardedStanza = fwd.getForwardedPacket();

                    // MessageFactory.fromStanza returns null when the stanza holds no chat
                    // content; the stanza is then checked for a receipt or a delete, and otherwise
                    // dropped.
                    ChatMessage message = MessageFactory.fromStanza((Message) forwardedStanza);
                    if(message == null) {
                        if(forwardedStanza.hasExtension(DeliveryReceipt.NAMESPACE)) {
                            // Handed to the displayed handler, which acts only if
                            // ApiXmppProviderRegistrar.fromMessage finds its element in the
                            // stanza.
                            displayedListener.processPacket(forwardedStanza);
                            return;
                        }

                        if(forwardedStanza.hasExtension("delete", "urn:yc:msg:d:0")) {

                            DeleteExtension ext = (DeleteExtension) forwardedStanza
                                    .getExtension("delete", "urn:yc:msg:d:0");

                            String uid = ext.getUid();

                            if(StringUtils.isEmpty(uid)) {
                                return;
                            }

                            // For a sent carbon the peer is the recipient, so "to" is used here
                            // where registerDeleteListener uses "from" or withJid.
                            String withJid = forwardedStanza.getTo();

                            if(StringUtils.isEmpty(withJid)) {
                                return;
                            }

                            if(!XmppStringUtils.isBareJid(withJid)) {
                                withJid = XmppStringUtils.parseBareJid(withJid);
                            }

                            notifyDeleted(withJid, uid);
                        }

                        return;
                    }

                    // The archive id is copied from the "urn:xmpp:mam:tmp" variant only when it is
                    // present.
                    if (forwardedStanza.hasExtension("archived", "urn:xmpp:mam:tmp")) {
                        ArchivedExtension archivedExt = (ArchivedExtension) forwardedStanza.getExtension("archived", "urn:xmpp:mam:tmp");
                        message.setArchiveId(archivedExt.getId());
                    }

                    // Every sent carbon that carries a message is given status 2 before the
                    // listeners see it.
                    message.setStatus(2);

                    notifyMessage(message);
                }
            }
        }, new AndFilter(MessageTypeFilter.NORMAL_OR_CHAT,
                new StanzaExtensionFilter("sent", "urn:xmpp:carbons:2")));
    }

    private void registerConnectionListener(XMPPConnection connection) {
        // Posts true on every authentication, resumed sessions included, and false when the
        // connection terminates.
        connection.addConnectionListener(new AbstractConnectionClosedListener(){

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                connectedState.postValue(true);
            }

            @Override
            public void connectionTerminated() {
                connectedState.postValue(false);
            }
        });
        // Seeds the current state, because authentication may already have finished before this
        // listener was added.
        connectedState.postValue(connection.isAuthenticated());
    }

    /**
     * Status 3 sends a delivery receipt for messageId, status 4 sends an ApiXmppProviderRegistrar
     * element carrying it, and any other status builds a message but sends nothing.
     */
    public void sendMessage(String to, String messageId, Message.Type type, int status) {

        Message message = new Message(to, type);

        ApiMessageHelper.prepare(message);

        // Attach the receipt that matches the status
        switch (status) {
            case 3:
                message.addExtension(new DeliveryReceipt(messageId));

                // The carbons private element asks the server not to copy this receipt to the
                // account's other resources.
                CarbonExtension.Private.addTo(message);

                sendStanza(message);

                break;

            case 4:
                message.addExtension(new ApiXmppProviderRegistrar(messageId));
                sendStanza(message);
                return;
        }
    }

    /**
     * Also called directly by the carbon handler for forwarded receipts. It does nothing when the
     * element or its message id is missing.
     */
    private class DisplayedReceiptListener implements StanzaListener {
        @Override
        public void processPacket(Stanza stanza) {
            if (stanza instanceof Message) {

                Message receiptMessage = (Message) stanza;
                ApiXmppProviderRegistrar displayed =
                        ApiXmppProviderRegistrar.fromMessage(receiptMessage);

                if (displayed == null) {
                    return;
                }

                String id = displayed.getMessageId();
                if (id != null) {
                    notifyDisplayed(id);
                }
            }
        }
    }

    /**
     * archiveId stays 0 unless the receipt carries "archived" in "urn:xmpp:mam:yc:0". receipt is
     * never null because the filter requires the "received" element.
     */
    private class DeliveryReceiptListener implements StanzaListener {
        @Override
        public void processPacket(Stanza stanza) {
            if (stanza instanceof Message) {
                Message receiptMessage = (Message) stanza;
                DeliveryReceipt receipt = DeliveryReceipt.from(receiptMessage);

                // Zero stands for no archive id when the archived element is absent.
                long archiveId = 0;

                if(stanza.hasExtension("archived", "urn:xmpp:mam:yc:0")) {
                    ArchivedElement archived = (ArchivedElement) stanza.getExtension("archived",  "urn:xmpp:mam:yc:0");
                    archiveId = archived.getArchiveId();
                }

                String id = receipt.getId();

                if (id != null) {
                    notifyReceived(id, archiveId);
                }
            }
        }
    }

    /**
     * Answers a receipt request with a status-3 receipt to the sender, reduced by
     * XmppStringUtils.parseBareJid, then reports the message as received locally.
     */
    private class ReceiptRequestListener implements StanzaListener {

        @Override
        public void processPacket(Stanza stanza) {

            if (!(stanza instanceof Message)) {
                return;
            }

            Message message = (Message) stanza;

            // A request without a stanza id gets no reply and no notification; only the warning is
            // logged.
            String stanzaId = message.getStanzaId();
            if (stanzaId == null) {
                Log.w("PRIVATE_XMPP",
                        "Received message stanza with receipt request without a stanza ID set. Message: " + message);
                return;
            }

            long archiveId = 0;

            // If the archive id cannot be parsed as a long, for example "abc", the whole handler
            // returns, so no receipt is sent and nothing is notified.
            if(message.hasExtension("archived", "urn:xmpp:mam:tmp")) {

                ArchivedExtension extension = (ArchivedExtension) message.getExtension("archived", "urn:xmpp:mam:tmp");
                try {
                    archiveId = Long.parseLong(extension.getId());
                } catch (NumberFormatException e) {
                    return;
                }
            }

            DataExtension dataExtension = (DataExtension) message.getExtension("yc", "urn:yc:message:data");

            // The reply carries the data extension's id, not the stanza id. It is sent before the
            // local received notification.
            if(dataExtension != null) {
                sendMessage(XmppStringUtils.parseBareJid(message.getFrom()),
                        dataExtension.getId(),
                        message.getType(),
                        3);

                notifyReceived(dataExtension.getId(), archiveId);
            }
        }
    }

    /**
     * Handles live data messages only; the registration filter excludes delayed and offline ones.
     */
    private class IncomingMessageListener implements StanzaListener {

        @Override
        public void processPacket(Stanza packet) {

            if(packet instanceof Message) {

                Message message = (Message) packet;
                String jid = XmppStringUtils.parseBareJid(message.getFrom());

                // The sender is marked active before parsing, so even a message that
                // MessageFactory rejects still updates the chat state.
                chatStateManager.setLocalChatState(jid, ChatState.active);

                ChatMessage messageData = MessageFactory.fromStanza(message);

                if(messageData != null) {
                    // Passed to storeMessage with false for every listener.
                    notifyIncoming(messageData);
                }
            }
        }
    }
}
