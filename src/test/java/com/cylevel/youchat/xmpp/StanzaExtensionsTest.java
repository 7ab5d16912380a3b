/*
 * Round-trips the app's own XMPP extensions through Smack's parser, with no Android runtime. Most
 * tests build a stanza, serialise it with toXML, parse it back with PacketParserUtils and read the
 * fields through the extension classes. The others parse literal XML as a server would send it.
 * The providers are registered once for the whole class before any test runs, and the typed reads
 * in every test depend on that registration.
 */
package com.cylevel.youchat.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.cylevel.youchat.api.vcard.VCardVersionExtension;
import com.cylevel.youchat.api.xmpp.calls.extension.message.ProposeExtension;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension.GroupCallEndReason;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallType;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.muc.repository.remote.ArchivedExtension;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import java.util.Arrays;
import java.util.HashMap;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parsing rules of the app's own stanza extensions: what one client writes, the other reads
 * back through the providers the app registers.
 */
public class StanzaExtensionsTest {

    @BeforeClass
    public static void registerProviders() {
        ApiXmppProviderRegistrar.register();
        VCardVersionExtension.registerProvider();
        ArchivedExtension.registerProvider();
        ProposeExtension.registerProvider();
        GroupCallProposeExtension.registerProvider();
        InviteExtension.registerProvider();
        GroupCallDeclineExtension.registerProvider();
        MucHeadlineExtension.registerProvider();
    }

    /**
     * Going through the string form checks both how an extension writes itself and how its
     * provider reads it back. The unchecked cast takes its type from the caller's assignment, so a
     * wrong target type fails at the call site.
     */
    private static <T extends Stanza> T reparse(Stanza stanza) throws Exception {
        return (T) PacketParserUtils.parseStanza(stanza.toXML().toString());
    }

    @Test
    public void displayedReceiptCarriesTheSeenMessageId() throws Exception {
        // A message carrying the extension built from a message id, to be read back as that id.
        Message receipt = new Message("bob@youchat", Message.Type.chat);
        receipt.addExtension(new ApiXmppProviderRegistrar("5f0c-11"));

        Message parsed = reparse(receipt);

        // fromMessage yields null on a message without the extension, as the second assertion
        // shows.
        assertEquals("5f0c-11", ApiXmppProviderRegistrar.fromMessage(parsed).getMessageId());
        assertNull(ApiXmppProviderRegistrar.fromMessage(new Message("bob@youchat")));
    }

    @Test
    public void presenceVCardCarriesTheProfileVersionTag() throws Exception {
        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(new VCardVersionExtension("4/a1b2"));

        // The version tag, slash included, has to come back character for character.
        assertEquals("4/a1b2", VCardVersionExtension.fromPresence(reparse(presence)).getVersion());
        assertNull(VCardVersionExtension.fromPresence(new Presence(Presence.Type.available)));
    }

    @Test
    public void serverArchiveStampGivesIdAndArchive() throws Exception {
        // Literal XML shaped like a server-stamped group message; it is parsed once and never
        // re-serialised, so only the provider's reading is tested.
        Message stamped = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='groupchat' from='r1@conference.youchat/ann'>"
                        + "<archived xmlns='urn:xmpp:mam:tmp' by='r1@conference.youchat' id='1523000000000001'/>"
                        + "</message>");

        // The element name and namespace must match the pair the provider was registered under for
        // this typed read to work.
        ArchivedExtension archived = stamped.getExtension("archived", "urn:xmpp:mam:tmp");

        assertEquals("1523000000000001", archived.getId());
        assertEquals("r1@conference.youchat", archived.getBy());
    }

    @Test
    public void groupHeadlineKeepsItsEventActorAndMembers() throws Exception {
        // A nested headline: a yc wrapper holding info and headline elements, with the event under
        // its own namespace and its items inside.
        Message headline = (Message) PacketParserUtils.parseStanza(
                "<message xmlns='jabber:client' type='groupchat' from='r1@conference.youchat'>"
                        + "<yc xmlns='urn:yc:message:headline:0'><info xmlns='jabber:client' uid='u-1' sent='5000'/>"
                        + "<headline xmlns='jabber:client'><event xmlns='yc:xmpp:muc:event:0' type='muc_add_admin' actor='ann@youchat'>"
                        + "<item jid='bob@youchat' affiliation='admin'/></event></headline></yc></message>");

        // Parsing the literal XML and then reparsing it checks that the extension also writes the
        // nested structure back out.
        MucHeadlineExtension parsed = ((Message) reparse(headline)).getExtension("yc", "urn:yc:message:headline:0");

        // The event type muc_add_admin is expected to map to ADD_ADMIN, and the affiliation
        // "admin" to the number 1.
        assertEquals(MucHeadlineExtension.Event.ADD_ADMIN, parsed.getEvent());
        assertEquals("ann@youchat", parsed.getActor());
        assertEquals("bob@youchat", parsed.getItems().get(0).getJid());
        assertEquals(1, parsed.getItems().get(0).getAffiliation());
    }

    @Test
    public void callOfferKeepsSessionAndKindAndAsksForAReceipt() throws Exception {
        // Two offers differing only in session id and kind, so isVideo is checked both ways.
        Message video = reparse(ProposeExtension.createMessage("bob@youchat/phone", "s-1", ProposeExtension.Type.video));
        Message audio = reparse(ProposeExtension.createMessage("bob@youchat/phone", "s-2", ProposeExtension.Type.audio));

        assertEquals("s-1", ProposeExtension.from(video).getSessionId());
        assertTrue(ProposeExtension.from(video).isVideo());
        assertFalse(ProposeExtension.from(audio).isVideo());
        // createMessage is expected to attach a delivery receipt request as well.
        assertTrue(DeliveryReceiptRequest.from(video) != null);
    }

    @Test
    public void groupCallSignalsKeepCallKeyTypeAndParticipants() throws Exception {
        // Three extensions on one message, each found by element name and namespace. The propose
        // and end elements share GroupCallProposeExtension.namespace(), while invite uses its own
        // literal namespace.
        Message signals = new Message("r1@conference.youchat", Message.Type.groupchat);
        signals.addExtension(new GroupCallProposeExtension("s-1", "jk-1", Arrays.asList("a@youchat", "b@youchat"), GroupCallType.VIDEO));
        // Presenters with both true and false, so each flag value must survive; map equality
        // ignores order.
        HashMap<String, Boolean> presenters = new HashMap<>();
        presenters.put("c@youchat", true);
        presenters.put("d@youchat", false);
        signals.addExtension(new InviteExtension("s-1", "jk-1", presenters, GroupCallType.AUDIO));
        signals.addExtension(new GroupCallDeclineExtension("s-1", Arrays.asList("a@youchat"), GroupCallEndReason.BUSY));

        Message parsed = reparse(signals);
        GroupCallProposeExtension propose = parsed.getExtension("propose", GroupCallProposeExtension.namespace());
        InviteExtension invite = parsed.getExtension("invite", "urn:xmpp:yc:avc:2");
        GroupCallDeclineExtension end = parsed.getExtension("end", GroupCallProposeExtension.namespace());

        assertEquals("jk-1", propose.getJoinKey());
        assertEquals(GroupCallType.VIDEO, propose.getType());
        assertEquals(Arrays.asList("a@youchat", "b@youchat"), propose.getParticipants());
        assertEquals(presenters, invite.getPresenters());
        assertEquals(GroupCallEndReason.BUSY, end.getReason());
        // An unknown reason string falls back to FINISHED, while an unknown call type parses to
        // the default passed in, null here.
        assertEquals(GroupCallEndReason.FINISHED, GroupCallEndReason.parse("gone"));
        assertNull(GroupCallType.parse("hologram", null));
    }
}
