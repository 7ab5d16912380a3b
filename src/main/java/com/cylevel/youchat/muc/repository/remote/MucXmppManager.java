/*
 * Binds one group-chat manager to each XMPP connection and turns incoming stanzas into calls on
 * the group repository. The static block creates an instance whenever a connection is created. The
 * constructor registers the instance as the repository's remote source, mirrors authentication
 * into a LiveData, and adds async listeners for group messages, archive ids, invites, leave
 * presences, affiliation changes, deletes, errors, status codes, pub-sub events and self-display
 * markers. Several filter/listener pairs are also kept in listenerMap, so stanzas unwrapped from
 * pub-sub items can be replayed to them through dispatchStanza. The public methods load member
 * lists, request history, expose connection state and clear the repository cache.
 */
package com.cylevel.youchat.muc.repository.remote;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;
import com.cylevel.youchat.chat.send.extensions.SelfDisplayExtension;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MessageFactory;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucEventSource;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends Smack's Manager, so connection() returns the connection passed to the constructor.
 */
public class MucXmppManager extends Manager {
    /**
     * Weak keys let an entry drop out once its connection is no longer referenced elsewhere;
     * access goes through the synchronized getInstanceFor.
     */
    private static final Map<XMPPConnection, MucXmppManager> instances;

    /**
     * Written only through postValue, because connection callbacks run off the main thread;
     * LiveData then delivers the latest posted value on the main thread.
     */
    private MutableLiveData<Boolean> authState = new MutableLiveData<>();

    // accepts stanzas sent from the own user
    private StanzaFilter selfFilter = new SenderJidFilter(AppPreferences.getInstance().getUserKey());

    // own group chat messages that carry an archive id
    private AndFilter groupChatFilter = new AndFilter(MessageTypeFilter.GROUPCHAT,
            new org.jivesoftware.smack.filter.StanzaExtensionFilter(new ArchivedExtension()),
            selfFilter);

    // reports archive ids of own group chat messages
    private StanzaListener archiveListener = new ArchivedMessageListener();

    /**
     * Filter/listener pairs that dispatchStanza replays for stanzas unwrapped from pub-sub items;
     * listeners added straight to the connection without an entry here never see those inner
     * stanzas.
     */
    private final Map<StanzaFilter, StanzaListener> listenerMap =
            Collections.synchronizedMap(new HashMap<StanzaFilter, StanzaListener>());
    /**
     * Captured once at construction; a few listeners below fetch MucProvider.getRepository() again
     * at call time instead.
     */
    private MucRepository repository = MucProvider.getRepository();

    static {
        // Creates a manager as soon as any connection is created, so its listeners are in place
        // before stanzas arrive.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                MucXmppManager.getInstanceFor(connection);
            }
        });
        instances = new WeakHashMap<>();
    }

    /**
     * Private; instances come only from getInstanceFor, which runs this under the class lock.
     */
    private MucXmppManager(XMPPConnection connection) {
        super(connection);
        // Hands this manager to the repository so the repository can call loadMembers,
        // requestHistory and the other public methods.
        MucProvider.getRepository().setRemoteSource(this);

        // Seeds authState before any listener is attached, so observers get a value even if no
        // connection event follows.
        trackConnectionState(connection);

        // configure archive listening
        connection.addAsyncStanzaListener(archiveListener, groupChatFilter);
        // The map is a synchronized wrapper; the explicit block holds the same lock the wrapper
        // uses.
        synchronized (listenerMap) {
            listenerMap.put(groupChatFilter, archiveListener);
        }

        // configure listening
        registerMessageListener(connection);
        // Each register method attaches its own listeners; only the pairs that are also put in
        // listenerMap become targets of dispatchStanza.
        registerListeners(connection);
        registerErrorListener(connection);
        registerDeleteListener(connection);
        registerPubSubListener(connection);
        registerSelfDisplayListener(connection);
   }

    /**
     * For a media group message, sets every item's thumbnail to the message's thread id; any other
     * message type passes through unchanged.
     */
    private void bindChatEntries(ChatMessage chatMessage) {
        if (chatMessage instanceof MediaGroupMessage) {
            for (MediaItem item : ((MediaGroupMessage)chatMessage).getItems()) {
                item.setThumbnail(chatMessage.getThreadId());
            }
        }
    }

    /**
     * Passes the snapshot built by the self-display listener to the repository, which schedules
     * the message's deletion.
     */
    private void storeSelfDisplay(MessageSnapshot messageSnapshot) {
        repository.scheduleDeletion(messageSnapshot);
    }

    private void trackConnectionState(XMPPConnection connection) {
        // Takes the current state first, then the listener below posts true on authentication or
        // reconnection and false on a normal or error close.
        this.authState.postValue(connection.isAuthenticated());

        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                authState.postValue(true);
            }

            @Override
            public void connectionClosed() {
                authState.postValue(false);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                authState.postValue(false);
            }

            @Override
            public void reconnectionSuccessful() {
                authState.postValue(true);
            }
        });
    }

    /**
     * Returns true whenever a muc#user extension is present, even if no status code matches, so
     * the pub-sub caller stops processing that message. Code 104 requests the sender's vCard.
     * Codes 212 and 213 both call setMuted with muted set only for 213; for example, status 212
     * gives setMuted(from, false). Other codes are ignored. Synchronized on the manager, so status
     * handling from different listener threads does not interleave.
     */
    private synchronized boolean handleMucStatus(Message message) {
        MUCUser xuser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
        if (xuser == null) return false;

        for (MUCUser.Status status : xuser.getStatus()) {
            switch (status.getCode()) {
                case 104: // room configuration is updated
                    RosterHolder.getVCardManager().requestVCard(message.getFrom());
                    break;
                case 212:
                case 213:
                    MucProvider.getRepository().setMuted(message.getFrom(), status.getCode() == 213);
                    break;
            }
        }

        return true;
    }

    /**
     * Handles direct member affiliation change signals for groups in order to update groups and their participants
     */
    private boolean handleAffiliationChange(Stanza stanza) {
        // Unavailable presences are claimed here without touching the repository; the
        // unavailable-presence listener in registerListeners handles them.
        if (stanza instanceof Presence) {
            Presence presence = (Presence) stanza;
            if (Presence.Type.unavailable.equals(presence.getType())) {
                return true;
            }
        }

        // Stanzas without a muc#user item or item JID are rejected; both the item JID and the
        // sender are reduced to bare JIDs, e.g. "user@host/res" becomes "user@host".
        MUCUser user = (MUCUser) stanza.getExtension("x", "http://jabber.org/protocol/muc#user");
        if (user == null) return false;
        // no item
        MUCItem item = user.getItem();
        if (item == null) return false;
        MUCAffiliation affiliation = item.getAffiliation();
        String jid = item.getJid();
        if (jid == null) return false;
        if (XmppStringUtils.isFullJID(jid)) {
            jid = XmppStringUtils.parseBareJid(jid);
        }
        String sender = stanza.getFrom();
        if (sender == null) return false;
        if (XmppStringUtils.isFullJID(sender)) {
            sender = XmppStringUtils.parseBareJid(sender);
        }

        // The affiliation picks the repository call: none sets the nickname for the room, admin
        // and owner report a member change, and member splits on self presence. Any other value,
        // null included, returns false.
        if (MUCAffiliation.none.equals(affiliation)) {
            repository.setNickname(sender, jid);
            return true;
        }
        else if (MUCAffiliation.member.equals(affiliation)) {
            // Copies the status set into an array and scans it for status code 110, which the code
            // treats as the user's own presence. That case reports a member change; otherwise the
            // item is reported as an affiliate update.
            Set<MUCUser.Status> status = user.getStatus();
            MUCUser.Status[] statusArray = new MUCUser.Status[status.size()];
            status.toArray(statusArray);

            boolean selfPresence = false;
            for (MUCUser.Status s : statusArray) {
                if (s.getCode() == 110) selfPresence = true;
            }

            if (selfPresence) {
                repository.onMemberChanged(sender, MucMember.fromItem(item));
            } else {
                repository.onAffiliateUpdate(sender, MucMember.fromItem(item));
            }
            return true;
        }
        else if (MUCAffiliation.admin.equals(affiliation)) {
            repository.onMemberChanged(sender, MucMember.fromItem(item));
            return true;
        }
        else if (MUCAffiliation.owner.equals(affiliation)) {
            repository.onMemberChanged(sender, MucMember.fromItem(item));
            return true;
        }

        return false;
    }

    /**
     * Sends the bare group id and the deleted message's uid to the repository through
     * setRoomSubject.
     */
    private void deleteMessage(String groupId, String uid) {
        repository.setRoomSubject(groupId, uid);
    }

    /**
     * Handles only error-type messages that carry the data extension; the failing item is reported
     * to the repository as an unsuccessful message action.
     */
    private void registerErrorListener(XMPPConnection connection) {
        // filter protocol errors
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                String domain = XmppStringUtils.parseDomain(packet.getFrom());
                // Ignores errors whose sender domain is not the conference service.
                if (!domain.equals("conference.youchat")) return;

                DataExtension dataExtension =
                        (DataExtension) packet.getExtension("urn:yc:message:data");
                if (dataExtension == null) return;

                // The group id comes from the data extension's id, not from the stanza sender.
                String groupId = dataExtension.getId();
                if (groupId == null) return;

                // fire item error event
                repository.handleMessageAction(groupId, false);
            }
        }, new AndFilter(MessageTypeFilter.ERROR, new org.jivesoftware.smack.filter.StanzaExtensionFilter(new DataExtension())));
    }

    // passes a stanza to every stored listener whose filter accepts it
    private void dispatchStanza(Stanza packet) {
        // Calls every stored listener whose filter accepts the stanza, so a single inner stanza
        // can reach several handlers. A NotConnectedException from one listener is swallowed so
        // the remaining listeners still run; other exceptions propagate to the caller.
        Set<Map.Entry<StanzaFilter, StanzaListener>> entries;

        synchronized (listenerMap)
        {
            entries = listenerMap.entrySet();
        }

        for (Map.Entry<StanzaFilter, StanzaListener> listenerEntry : entries) {
            final StanzaFilter stanzaFilter = listenerEntry.getKey();
            if (stanzaFilter.accept(packet)) {
                try {
                    listenerEntry.getValue().processPacket(packet);
                } catch (SmackException.NotConnectedException e1) {
                }
            }
        }
    }

    // listens for direct invites to join and leave
    private void registerListeners(XMPPConnection connection) {
        // Invite messages: the extension's JID is used as the room id and its reason as the room
        // title, reported as an XMPP-sourced room event.
        StanzaExtensionFilter conferenceExt = new StanzaExtensionFilter("x", "jabber:x:conference");
        StanzaListener groupListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                if (packet instanceof Message) {
                    ExtensionElement extension = ((Message)packet).getExtension("x", "jabber:x:conference");
                    if (extension == null) return;
                    // process invites to join group chats
                    ConferenceInviteExtension conference = (ConferenceInviteExtension) extension;
                    String groupId = conference.getJid();
                    String roomTitle = conference.getReason();

                    MucProvider.getRepository().handleRoomEvent(groupId,
                            roomTitle, MucEventSource.XmppEvent);
                }
            }
        };
        connection.addAsyncStanzaListener(groupListener, conferenceExt);
        listenerMap.put(conferenceExt, groupListener);

        // Handles unavailable presences from the conference domain that carry a muc#user item with
        // affiliation none. Without a destroy element, the nickname is set; with one,
        // updateNickname is called. The value passed is only the localpart of the item JID, e.g.
        // "user@host/res" gives "user", unlike handleAffiliationChange, which passes a bare JID.
        final StanzaListener presenceListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                if (packet instanceof Presence) {
                    Presence stanza = (Presence) packet;
                    String fullGroupId = stanza.getFrom();
                    String domain = XmppStringUtils.parseDomain(fullGroupId);
                    String groupId = XmppStringUtils.parseBareJid(fullGroupId);

                    if (!domain.equals("conference.youchat")) return;

                    MucRepository repository = MucProvider.getRepository();

                    MUCUser from = MUCUser.from(stanza);
                    if (from == null || from.getItem() == null) return;
                    MUCItem mucItem = from.getItem();

                    String jid = XmppStringUtils.parseLocalpart(mucItem.getJid());

                    if (MUCAffiliation.none.equals(mucItem.getAffiliation())) {
                        if (from.getDestroy() == null) {
                            repository.setNickname(groupId, jid);
                        } else {
                            // group is destroyed
                            repository.updateNickname(groupId, jid);
                        }
                    }
                }
            }
        };
        // The filter matches any unavailable presence, so the domain check inside the listener
        // narrows it to group rooms.
        StanzaFilter rosterFilter = PresenceTypeFilter.UNAVAILABLE;
        connection.addAsyncStanzaListener(presenceListener, rosterFilter);
        listenerMap.put(rosterFilter, presenceListener);

        // pub sub PUSH for messages and group events
        StanzaExtensionFilter pubsub = new StanzaExtensionFilter("event", "http://jabber.org/protocol/pubsub#event");
        // Re-serializes each pub-sub event message and runs it through PresenceParser; a presence
        // found there is passed directly to presenceListener. Parse failures are silently dropped.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                if (packet instanceof Message) {
                    try {
                        XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(packet.toString().trim()));
                        Presence presence = new PresenceParser().parse(parser, 4);
                        if (presence != null) {
                            presenceListener.processPacket(presence);
                        }
                    } catch (IOException | org.jivesoftware.smack.SmackException | XmlPullParserException ignore) {
                    }
                }
            }
        }, pubsub);

        // A second listener on the same pub-sub filter, which re-parses the event as a message
        // instead of a presence.
        connection.addAsyncStanzaListener(new StanzaListener() {
            ChatMessageListener chatListener = new ChatMessageListener();

            @Override
            public void processPacket(Stanza packet) {
                // PubSub messages
                if (packet instanceof Message) {
                    try {
                        XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(packet.toString().trim()));
                        // A null parse result ends processing; a parsed message carrying a
                        // muc#user extension goes to handleMucStatus and stops there.
                        Message stanza = new MessageParser().parse(parser, 4);
                        if (stanza == null)
                            return;

                        // process chat status events
                        if (handleMucStatus(stanza)) return;

                        String id = stanza.getFrom();
                        if (!XmppStringUtils.isBareJid(id)) {
                            id = XmppStringUtils.completeJidFrom(id, "youchat");
                        }

                    } catch (IOException | org.jivesoftware.smack.SmackException | XmlPullParserException e) {
                        // Only a log entry is written; the event itself is not retried.
                        Log.e("MUC_XMPP", "Muc pubSub event parse failed");
                    }
                }
            }
        }, pubsub);

        // for group event chat messages
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    // The same group chat message also reaches ChatMessageListener through
                    // registerMessageListener, so status codes are handled alongside message
                    // creation; the boolean result is unused here.
                    handleMucStatus(message);
                }
            }
        }, MessageTypeFilter.GROUPCHAT);

        // The boolean from handleAffiliationChange is discarded; the listener only triggers the
        // repository updates.
        StanzaListener affiliateListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                handleAffiliationChange(packet);
            }
        };

        // affiliation / affiliate updates
        StanzaExtensionFilter affiliation = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");
        // Any stanza with a muc#user extension matches, presences and messages alike. The pair is
        // stored so pub-sub inner stanzas reach it too.
        listenerMap.put(affiliation, affiliateListener);
        connection.addAsyncStanzaListener(affiliateListener, affiliation);
    }

    /**
     * Group chat messages are turned into chat messages unless they carry the group call propose
     * namespace; those are left to other handlers.
     */
    private void registerMessageListener(XMPPConnection connection) {
        StanzaFilter groupFilter = new AndFilter(MessageTypeFilter.GROUPCHAT,
                new NotFilter(new org.jivesoftware.smack.filter.StanzaExtensionFilter(GroupCallProposeExtension.namespace())));

        ChatMessageListener listener = new ChatMessageListener();
        synchronized (listenerMap) {
            listenerMap.put(groupFilter, listener);
        }
        connection.addAsyncStanzaListener(listener, groupFilter);
    }

    /**
     * The filter guarantees the delete extension is present on stanzas matched by the connection.
     * An empty uid or sender skips the stanza, and a full sender JID is cut to the bare room JID
     * before deletion.
     */
    private void registerDeleteListener(XMPPConnection connection) {
        StanzaListener deleteListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                DeleteExtension deleteExtension = packet
                        .getExtension("delete", "urn:yc:msg:d:0");
                String uid = deleteExtension.getUid();
                if (StringUtils.isEmpty(uid)) return;

                String groupId = packet.getFrom();
                if (StringUtils.isEmpty(groupId)) return;

                groupId = XmppStringUtils.isFullJID(groupId) ? XmppStringUtils.parseBareJid(groupId) : groupId;

                deleteMessage(groupId, uid);
            }
        };

        StanzaFilter deleteFilter = new AndFilter(MessageTypeFilter.GROUPCHAT,
                new StanzaExtensionFilter("delete", "urn:yc:msg:d:0"));
        // Stored in listenerMap, so delete markers inside pub-sub items are also applied through
        // dispatchStanza.
        listenerMap.put(deleteFilter, deleteListener);
        connection.addAsyncStanzaListener(deleteListener, deleteFilter);
    }

    /**
     * Unwraps events from the conference domain whose items belong to the two mucsub nodes handled
     * below; any other node is ignored.
     */
    private void registerPubSubListener(XMPPConnection connection) {
        // for pub sub event listener
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                if (!(packet instanceof Message)) return;

                Message message = (Message) packet;
                String eventFrom = message.getFrom();
                if (eventFrom == null || !"conference.youchat".equals(XmppStringUtils.parseDomain(eventFrom))) return;
                // Room id used to check that each inner stanza really comes from the room that
                // sent the event.
                String roomId = XmppStringUtils.parseBareJid(eventFrom);

                EventElement event = (EventElement) message.getExtension("event", PubSubNamespace.EVENT.getXmlns());
                if (event == null) return;

                NodeExtension ext = event.getEvent();
                if (ext == null) return;

                ItemsExtension itemsExtension = ext instanceof ItemsExtension ? (ItemsExtension) ext : null;
                if (itemsExtension == null) return;

                String id = itemsExtension.getNode();
                switch (id) {
                    case "urn:xmpp:mucsub:nodes:affiliations":
                    case "urn:xmpp:mucsub:nodes:messages":
                        // Each payload is parsed back into a stanza. Inner stanzas from another
                        // room are skipped, and the rest are replayed to the stored listeners; for
                        // example, an inner sender "room@host/nick" matches a room id "room@host".
                        for (ExtensionElement item : itemsExtension.getItems()) {
                            PayloadItem payloadItem = item instanceof PayloadItem ?
                                    (PayloadItem) item : null;
                            if (payloadItem == null ||
                                    payloadItem.getPayload() == null) continue;
                            // need to parse inner xml of the payload
                            try {
                                Stanza innerPacket = PacketParserUtils
                                        .parseStanza(payloadItem.getPayload().toXML().toString());

                                // A null parse result returns from the whole listener, so later
                                // items in the same event are not processed.
                                if (innerPacket == null) return;

                                String innerFrom = innerPacket.getFrom();
                                if (innerFrom == null || !roomId.equals(XmppStringUtils.parseBareJid(innerFrom))) continue;

                                dispatchStanza(innerPacket);
                            } catch (XmlPullParserException | IOException | org.jivesoftware.smack.SmackException | IllegalArgumentException ignore) {
                            }
                        }
                        break;
                }

            }
        }, new StanzaExtensionFilter("event", PubSubNamespace.EVENT.getXmlns()));
    }

    /**
     * For each self-display marker, builds a snapshot from the message uid, the full sender JID,
     * the current time in milliseconds and the marker's timestamp, then schedules the deletion.
     * This pair is not stored in listenerMap, so markers inside pub-sub items are not handled
     * here.
     */
    private void registerSelfDisplayListener(XMPPConnection connection) {
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                SelfDisplayExtension displayExtension = (SelfDisplayExtension) packet.getExtension("self-disp",
                        "urn:yc:msg:sd:0");
                String uid = displayExtension.getUid();
                long time = displayExtension.getTimestamp();
                String dstId = packet.getFrom();

                MessageSnapshot messageSnapshot = ServiceHolder.getExpiredMessageWorker()
                        .createSnapshot(uid, dstId, new Date().getTime(), time);
                storeSelfDisplay(messageSnapshot);
            }
        }, new AndFilter(MessageTypeFilter.GROUPCHAT,
                new StanzaExtensionFilter("self-disp",
                        "urn:yc:msg:sd:0")));
    }

    /**
     * Synchronized lookup-or-create, so repeated calls with one connection, including the one from
     * the creation callback, return the same instance.
     */
    public static synchronized MucXmppManager getInstanceFor(XMPPConnection connection) {
        MucXmppManager manager = instances.get(connection);

        if (manager == null) {
            manager = new MucXmppManager(connection);
            instances.put(connection, manager);
        }

        return manager;
    }

    /**
     * Exposes the mutable state as read-only LiveData.
     */
    public LiveData<Boolean> getAuthState() {
        return authState;
    }

    /**
     * Returns silently when not authenticated. All three affiliation lists are fetched before any
     * is used, so a failed query saves nothing. The combined list holds owners first, then admins,
     * then members. It is saved to the repository before being given to the view. Each query waits
     * for a server reply, as the NoResponseException in the catch shows.
     */
    public void loadMembers(final String groupId, MucScanModel view) {
        if (!connection().isAuthenticated()) return;

        // load members
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection()).getMultiUserChat(groupId);
        try {
            List<MucMember> members = new ArrayList<>();
            List<Affiliate> affiliatesMembers = muc.getMembers();
            List<Affiliate> affiliatesOwners = muc.getOwners();
            List<Affiliate> affiliatesAdmins = muc.getAdmins();

            for (Affiliate member : affiliatesOwners) {
                members.add(MucMember.fromAffiliate(member));
            }

            for (Affiliate member : affiliatesAdmins) {
                members.add(MucMember.fromAffiliate(member));
            }

            for (Affiliate member : affiliatesMembers) {
                members.add(MucMember.fromAffiliate(member));
            }

            MucProvider.getRepository().saveMembers(groupId, members);
            view.setParticipants(members);
        } catch (XMPPException.XMPPErrorException | org.jivesoftware.smack.SmackException.NotConnectedException | org.jivesoftware.smack.SmackException.NoResponseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The query is built and addressed from the user's bare JID on the calling thread, then sent
     * on the socket client's executor. It is dropped if the captured connection is not
     * authenticated when the task runs.
     */
    public void requestHistory(final String groupId, final String lastUid) {
        final MamQueryIq mamQuery = new MamQueryIq(groupId, lastUid);
        final XMPPConnection xmppConnection = connection();
        mamQuery.setFrom(XmppStringUtils.parseBareJid(AppPreferences.getInstance().getUserKey()));
        ServiceLocator.getSocketClient().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (xmppConnection.isAuthenticated()) {
                        xmppConnection.sendStanza(mamQuery);
                    }
                } catch (org.jivesoftware.smack.SmackException.NotConnectedException e1) {
                    Log.d("MUC_XMPP", "Discussion history fetch failed", e1);
                }
            }
        });
    }

    /**
     * False both when no connection is bound and when it is not authenticated.
     */
    public boolean isConnected() {
        return connection() != null && connection().isAuthenticated();
    }

    /**
     * Converts a group chat message into a ChatMessage; a null conversion is ignored. Media group
     * items are bound before the message is passed to the repository with a null second argument.
     */
    private class ChatMessageListener implements StanzaListener {
        @Override
        public void processPacket(Stanza packet) {
            if (!(packet instanceof Message)) return;

            Message message = (Message) packet;

            // create incoming message
            ChatMessage chatMessage = MessageFactory.fromStanzaDirected(message, false);
            if (chatMessage == null) {
                return;
            }

            bindChatEntries(chatMessage);

            // fire receive chat action for group
            repository.onMessageReceived(chatMessage, null);
        }
    }

    /**
     * Needs both the archive marker and the data extension. The archive's by attribute names the
     * group and, if it is not a bare JID, is completed with the conference domain. The repository
     * then links the message's data id to its archive id.
     */
    private class ArchivedMessageListener implements StanzaListener {
        @Override
        public void processPacket(Stanza packet) {
            ArchivedExtension archivedUid = (ArchivedExtension) packet.getExtension("archived", "urn:xmpp:mam:tmp");
            if (archivedUid == null) return;
            DataExtension dataExtension = (DataExtension) packet.getExtension("yc", "urn:yc:message:data");
            if (dataExtension == null) {
                return;
            }
            String id = archivedUid.getBy();
            String groupId = !XmppStringUtils.isBareJid(id) ?
                    (XmppStringUtils.completeJidFrom(id, "conference.youchat")) : id;
            repository.onArchived(groupId, dataExtension.getId(), archivedUid.getId());
        }
    }

    /**
     * Delegates to the repository; nothing in this manager is cached.
     */
    public void clearCache() {
        repository.clearCache();
    }
}
