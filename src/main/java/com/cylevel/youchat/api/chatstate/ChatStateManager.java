/*
 * Keeps chat states per XMPPConnection, with one manager per connection created as soon as the
 * connection is created. Incoming states are recorded by full JID through setLocalChatState and
 * emitted on stateSubject only for JIDs passed to startTracking. sendComposing sends a composing
 * stanza only when the outgoing state changes and the conversation has a resource heard from
 * within the last two minutes. A one-second timer counts composing states down from ten and turns
 * them back to active. The timer task and the state helpers synchronize on the manager.
 */
package com.cylevel.youchat.api.chatstate;

import android.util.Log;

import com.cylevel.youchat.api.client.stanza.extensions.ApiMessageHelper;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;

public class ChatStateManager extends Manager {
    private static final String TAG = "c";

    /**
     * Weak keys let an entry go once its connection is no longer strongly reachable; it is written
     * by the constructor and read by getInstance, both under the class lock.
     */
    private static final Map<XMPPConnection, ChatStateManager> instances = new WeakHashMap<>();

    static {
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                ChatStateManager.getInstance(connection);
            }
        });
    }

    /**
     * Incoming states are keyed by the sender's full JID and outgoing lookups use toJid, so an
     * outgoing state is only sent when toJid matches a key that already has resources.
     */
    private final Map<String, ConversationChatState> conversations = new HashMap<>();
    /**
     * Plain ArrayList without locking; it is compared against the full JID of each incoming state,
     * so a tracked entry must match that exact string.
     */
    private List<String> trackedJids = new ArrayList<>();
    /**
     * Each emission is a one-entry map of full JID to new state; as a PublishSubject it reaches
     * only current subscribers.
     */
    private PublishSubject<Map<String, ChatState>> stateSubject;

    private ChatStateManager(XMPPConnection connection) {
        super(connection);

        // Advertises chat state support through service discovery.
        ServiceDiscoveryManager.getInstanceFor(connection).addFeature(
                "http://jabber.org/protocol/chatstates");

        instances.put(connection, this);

        initStateSubject();
    }

    private TimerTask expiryTask = new TimerTask() {
        @Override
        public void run() {
            // Holds the manager's lock for the whole sweep, so subscribers reached through onNext
            // during a reset run on the timer thread under that lock.
            synchronized (ChatStateManager.this) {
            for (Map.Entry<String, ConversationChatState> stateEntry : conversations.entrySet()) {
                String jid = stateEntry.getKey();
                ConversationChatState state = stateEntry.getValue();

                // Incoming composing states fall back to active once their countdown ends
                for (Map.Entry<String, ResourceChatState> resourceEntry : state.getResources().entrySet()) {
                    String resourceJid = resourceEntry.getKey();
                    ResourceChatState resource = resourceEntry.getValue();

                    // A repeated incoming composing state calls touch, restoring the countdown to
                    // 10, so the active fallback comes ten ticks after the last composing update.
                    if (resource.isComposing()) {
                        if (resource.getCountdown() > 0) {
                            resource.tick();
                        }

                        if (resource.getCountdown() < 1 && !state.isGroup()) {
                            try {
                                // This replaces values under keys that already exist in both maps,
                                // so no structure changes and the iteration continues; the change
                                // is also emitted for tracked JIDs.
                                setLocalChatState(resourceJid, ChatState.active);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "Failed to set incoming chat state. ", e);
                            }
                        }
                    }
                }

                // Outgoing composing state falls back to active once its countdown ends
                if (state.isComposingNow()) {
                    // Starts at 10 when changeState records composing, so the fallback runs about
                    // ten seconds later.
                    if (state.getCountdown() > 0) {
                        state.tick();
                    }

                    if (state.getCountdown() < 1) {
                        // sendActive only records active through changeState and builds no stanza;
                        // if no resource is active, changeState returns false, the state stays
                        // composing and this repeats on each tick.
                        sendActive(jid);
                    }
                }
            }
            }
        }
    };

    public static synchronized ChatStateManager getInstance(XMPPConnection connection) {
        ChatStateManager chatStateManager = instances.get(connection);
        if (chatStateManager == null) {
            chatStateManager = new ChatStateManager(connection);

            // Each new manager gets its own Timer thread, first run after one second and then
            // every second.
            new Timer().scheduleAtFixedRate(chatStateManager.expiryTask, 1000L, 1000L);
        }

        return chatStateManager;
    }

    /**
     * Records a state received from fullJid; a repeated composing state only restarts its
     * countdown and emits nothing.
     */
    public void setLocalChatState(String fullJid, ChatState incomingChatState) {
        if (fullJid == null
                || incomingChatState == null) {

            throw new IllegalArgumentException("Arguments cannot be null.");
        }

        // False when the state is unchanged, so subscribers see only transitions.
        if (!updateLocalState(fullJid, incomingChatState)) {
            return;
        }

        if (trackedJids.contains(fullJid)) {
            Map<String, ChatState> changes = new HashMap<>();
            changes.put(fullJid, incomingChatState);

            stateSubject.onNext(changes);
        }
    }

    /**
     * Repeated calls while already composing send nothing and do not restart the outgoing
     * countdown, so composing falls back ten ticks after the first send unless the state changed
     * in between.
     */
    public void sendComposing(String toJid) {
        try {
            sendStateMessage(toJid, ChatState.composing);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to send chat state. ", e);
        }
    }

    private void sendStateMessage(String toJid, ChatState newChatState) {
        if (toJid == null
                || newChatState == null) {

            throw new IllegalArgumentException("Arguments cannot be null.");
        }

        // False when the state is unchanged or no resource of toJid has been active within two
        // minutes; nothing is sent then.
        if (!changeState(toJid, newChatState)) {
            return;
        }

        Message outgoingMessage = buildMessage(toJid, newChatState);
        if (outgoingMessage == null) {
            return;
        }

        try {
            connection().sendStanza(outgoingMessage);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "Not connected. ", e);
        }
    }

    private Message buildMessage(String jid, ChatState chatState) {
        final ConversationChatState conversation = conversations.get(jid);
        if (conversation == null) {
            return null;
        }

        Message message = new Message();
        message.setTo(jid);

        // Marks the message private so message carbons do not copy it to the user's other clients.
        CarbonExtension.Private.addTo(message);

        // The group flag comes from the last incoming update stored under this key.
        message.setType(conversation.isGroup() ? Message.Type.groupchat : Message.Type.chat);
        message.setFrom(AppPreferences.getInstance().getUserKey());

        message.addExtension(new ChatStateExtension(chatState));

        // A composing state carries additional extensions.
        if (ChatState.composing.equals(chatState)) {
            ApiMessageHelper.ComposingMarker.addTo(message);
            ApiMessageHelper.ComposingHint.addTo(message);
        }

        return message;
    }

    private void sendActive(String toJid) {
        try {
            sendState(toJid, ChatState.active);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to set chat state to active. ", e);
        }
    }

    private void sendState(String toJid, ChatState newChatState) {
        if (toJid == null
                || newChatState == null) {

            throw new IllegalArgumentException("Arguments cannot be null.");
        }

        // The result is ignored, and no stanza is sent for this state.
        changeState(toJid, newChatState);
    }

    private synchronized boolean updateLocalState(String fullJid, ChatState newIncomingChatState) {
        return updateChatState(null, fullJid, newIncomingChatState);
    }

    /**
     * updateLocalState passes a null groupJid, so entries it writes are keyed by the full JID and
     * marked non-group. An unknown resource has no state, so its first update always counts as a
     * change.
     */
    private synchronized boolean updateChatState(String groupJid, String from, ChatState newChatState) {
        String jid = groupJid != null ? groupJid : from;
        ConversationChatState conversation = conversations.get(jid);

        if (conversation == null) {
            conversation = new ConversationChatState();
        }

        conversation.setGroup(groupJid != null);

        ChatState oldChatState = conversation.getState(from);

        // Chat states are enum constants, so identity comparison works; a change stores a fresh
        // ResourceChatState, resetting timestamp and countdown.
        if (oldChatState != newChatState) {
            conversation.setState(from, newChatState);

            conversations.put(jid, conversation);

            return true;
        }

        // Extend it
        if (conversation.isComposing(from)) {
            conversation.touch(from);
        }

        // A repeated non-composing state leaves the timestamp alone, so a resource that keeps
        // sending active still turns inactive two minutes after its last change.
        return false;
    }

    /**
     * hasActiveResource also clears stale resources through isActive. A new conversation has no
     * resources, so it is never stored here.
     */
    private synchronized boolean changeState(String toJid, ChatState newChatState) {
        ConversationChatState conversation = conversations.get(toJid);
        if (conversation == null) {
            conversation = new ConversationChatState();
        }

        ChatState oldChatState = conversation.getChatState();

        if (!conversation.hasActiveResource()) {
            return false;
        }

        if (oldChatState != newChatState) {
            conversation.setChatState(newChatState);

            conversations.put(toJid, conversation);

            return true;
        }

        return false;
    }

    /**
     * Skips what StringUtils.isEmpty rejects and adds a JID at most once.
     */
    public void startTracking(String toJid) {
        if (StringUtils.isEmpty(toJid)) {
            return;
        }

        if (!trackedJids.contains(toJid)) {
            trackedJids.add(toJid);
        }
    }

    public void stopTracking(String toJid) {
        if (StringUtils.isEmpty(toJid)) {
            return;
        }

        // Removes one occurrence, which is all startTracking allows.
        trackedJids.remove(toJid);
    }

    public PublishSubject<Map<String, ChatState>> getStateSubject() {
        return stateSubject;
    }

    private void initStateSubject() {
        stateSubject = PublishSubject.create();
    }
}
