/*
 * Checks, without a server, three rules the chat relies on: the delete marker's XML survives a
 * round trip and leaves out unset attributes, and a queued delete-for-one keeps its own partner
 * after passing through work data. The message lifetimes are also checked for their seconds and
 * labels. The class-level hook registers the marker's provider once, before any test, because the
 * first test parses a stanza back into a DeleteExtension.
 */
package com.cylevel.youchat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.work.Data;

import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.HiddenChatMessage;
import com.cylevel.youchat.messenger.domain.workers.MessageDeleteItem;
import com.cylevel.youchat.data.chat.MessageLifetime;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Date;
import java.util.UUID;

/**
 * The rules the chat's delete-for-both and timed messages rest on: the delete marker the sender
 * writes is read back by the partner, and the lifetimes offered are whole seconds.
 */
public class ChatRulesTest {

    @BeforeClass
    public static void registerProviders() {
        // Runs once before every test in the class, so that the parsing in the first test can turn
        // the delete element back into a DeleteExtension.
        DeleteExtension.registerProvider();
    }

    @Test
    public void deleteMarkerCarriesTheMessageAndThePartner() throws Exception {
        Message delete = new Message("bob@youchat", Message.Type.chat);
        delete.addExtension(new DeleteExtension("9a1c", "m-17", "alice@youchat"));

        // Serialising to XML and parsing the text back checks that the uid and the partner survive
        // the wire form, not just the object's fields.
        Message parsed = (Message) PacketParserUtils.parseStanza(delete.toXML().toString());
        DeleteExtension marker = DeleteExtension.extractFrom(parsed);

        assertEquals("9a1c", marker.getUid());
        assertEquals("alice@youchat", marker.getWithJid());
        // A message with no delete element gives null rather than an error.
        assertNull(DeleteExtension.extractFrom(new Message("bob@youchat")));
    }

    @Test
    public void aQueuedPrivateDeleteGoesToItsOwnChatWhenAnotherFollows() {
        DeleteRequest first = new DeleteRequest(message(), DeleteType.privateFor(false, "ann@youchat"));
        // The second request is built and then dropped; the assertion below shows that building it
        // leaves the first request's partner unchanged.
        new DeleteRequest(message(), DeleteType.privateFor(false, "bob@youchat"));

        // Writes the item into WorkManager Data and reads it back, as a queued job would, then
        // builds its stanza; the recipient must still be the first request's partner.
        MessageDeleteItem queued = MessageDeleteItem.fromWorkData(
                MessageDeleteItem.fromDeleteRequest(first).toWorkData(new Data.Builder()));
        assertEquals("ann@youchat", queued.toStanza().getTo());
    }

    private static ChatMessage message() {
        return new HiddenChatMessage(UUID.randomUUID(), "t", new Date(), "me@youchat", null, null);
    }

    @Test
    public void deleteMarkerLeavesOutUnsetAttributes() {
        // With both optional attributes null, the expected output holds only the namespace and the
        // uid.
        String xml = new DeleteExtension("9a1c", null, null).toXML().toString();

        assertEquals("<delete xmlns='urn:yc:msg:d:0' uid='9a1c'/>", xml);
        assertFalse(xml.contains("with="));
    }

    @Test
    public void lifetimesAreSecondsWithShortLabels() {
        // Lifetimes are in seconds: 30 minutes gives 30 × 60 = 1800, 12 hours gives 12 × 3600 =
        // 43200, and off is 0.
        assertEquals(1800L, MessageLifetime.LIFETIME_30MIN.getLifetime());
        assertEquals(43200L, MessageLifetime.LIFETIME_12H.getLifetime());
        assertEquals(0L, MessageLifetime.LIFETIME_OFF.getLifetime());
        assertEquals("3h", MessageLifetime.LIFETIME_3H.toString());
        assertEquals("Off", MessageLifetime.LIFETIME_OFF.toString());
    }
}
