/*
 * Runs the app against a live XMPP server with two accounts. One is the app's own, logged in
 * through TestSession. The other is driven from the test over a separate Smack connection. Events
 * come back to the test through blocking queues fed by the chat-state subject, a chat listener and
 * that connection's receipt listener. poll and waitFor idle Robolectric's main looper between
 * waits so that work posted there can run. The test waits for the app's connection to authenticate
 * and attaches every listener before the other client sends anything.
 */
package com.cylevel.youchat.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.chatstate.ChatStateManagerHolder;
import com.cylevel.youchat.chat.ChatListener;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.messenger.data.stanzaFactory.EmptyStanza;
import com.cylevel.youchat.messenger.data.stanzaFactory.TextStanza;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app, logged in from the start, connects to this project's ejabberd; a text message sent by
 * another member's client reaches its chat, the sender gets the app's delivery receipt, and the
 * other member's typing shows.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppMessagingTest {

    @Test
    public void messageFromAnotherClientArrivesWithReceiptAndTyping() throws Exception {
        TestAccounts.Member me = TestSession.loggedIn();
        TestAccounts.Member friend = TestAccounts.create();

        // Setting up the chats screen is what the test relies on to start the app's connection;
        // the connection is then looked up by the member's id and token.
        Robolectric.buildActivity(MainChatActivity.class).setup();
        final XMPPTCPConnection app = XmppConnectionHolder.getManager(me.memberId, me.accessToken).getConnection();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isAuthenticated();
            }
        });

        // Receives every state map the subject emits once the friend's jid is tracked; the first
        // map is expected to hold composing.
        final BlockingQueue<Map<String, ChatState>> typing = new LinkedBlockingQueue<>();
        ChatStateManagerHolder.getInstance().startTracking(friend.jid());
        ChatStateManagerHolder.getInstance().getStateSubject().subscribe(typing::add);
        final BlockingQueue<ChatMessage> chat = new LinkedBlockingQueue<>();
        // The friend's jid is resolved to the chat id the listener reports, so the chat service
        // hands it the friend's messages.
        final String chatId = ServiceLocator.getChatService().resolveJid(friend.jid());
        ServiceLocator.getChatService().addListener(new Listener(chatId, chat));

        XMPPTCPConnection other = TestAccounts.connect(friend);
        final BlockingQueue<DeliveryReceipt> receipts = new LinkedBlockingQueue<>();
        // The filter admits only messages that carry a delivery receipt, so the handler's cast and
        // extraction always find one.
        other.addAsyncStanzaListener(stanza -> receipts.add(DeliveryReceipt.from((Message) stanza)),
                stanza -> stanza instanceof Message && DeliveryReceipt.from((Message) stanza) != null);
        other.sendStanza(new Presence(Presence.Type.available));

        Message composing = new Message(me.jid(), Message.Type.chat);
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        other.sendStanza(composing);
        // before the message, which ends the typing
        assertEquals(ChatState.composing, poll(typing).values().iterator().next());

        // A fresh uid lets the arrived message and the receipt be matched to this send alone.
        String uid = UUID.randomUUID().toString();
        Message text = new Message(me.jid(), Message.Type.chat);
        // The uid placed in this extension is what the app is expected to use as the chat message
        // id, and as the id in its receipt. The text is carried both in the body and in
        // TextStanza.
        text.addExtension(new EmptyStanza(uid, new Date(), 0));
        text.setBody("hello from the other phone");
        text.addExtension(new TextStanza("hello from the other phone"));
        DeliveryReceiptRequest.addTo(text);
        other.sendStanza(text);

        ChatMessage arrived = poll(chat);
        assertEquals(uid, arrived.getId().toString());
        assertEquals("hello from the other phone", arrived.getContent());
        assertEquals(uid, poll(receipts).getId());
        // Closes the second client's connection; the app's own connection stays open.
        other.disconnect();
    }

    /**
     * Up to 200 rounds of 100 ms, about 20 s in all. Each round idles the main looper first so
     * that callbacks posted there can fill the queue.
     */
    private static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T item = queue.poll(100, TimeUnit.MILLISECONDS);
            if (item != null) return item;
        }
        throw new AssertionError("nothing arrived in 20 s");
    }

    /**
     * The same 20 s budget, sleeping between checks. The final assertTrue makes one last check
     * after the loop and fails with the message if the app is still not logged in.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(100);
        }
        assertTrue("the app did not log in within 20 s", condition.call());
    }

    /**
     * Only saveMessage records anything: each saved message goes into the queue the test polls.
     * Both jid getters return the chat id, and the other callbacks do nothing.
     */
    private static class Listener implements ChatListener {
        private final String chatId;
        private final BlockingQueue<ChatMessage> received;

        Listener(String chatId, BlockingQueue<ChatMessage> received) {
            this.chatId = chatId;
            this.received = received;
        }

        @Override public String getChatJid() { return chatId; }
        @Override public String getOwnerJid() { return chatId; }
        @Override public void saveMessage(ChatMessage message) { received.add(message); }
        @Override public void sendMessage(ChatMessage message) { }
        @Override public void sendNotification(ChatMessage message) { }
        @Override public void forwardEvent(MessageSnapshot snapshot) { }
        @Override public void forwardRequest(String mid) { }
        @Override public void forwardUpdate(String messageId, int progress) { }
        @Override public void forwardRange(String mediaGroupId, int progress, int part) { }
        @Override public void flush(Map<ChatRoom, Set<ChatMessage>> unreadCounter) { }
    }
}
