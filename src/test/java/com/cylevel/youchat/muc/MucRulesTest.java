/*
 * Checks how MucMember maps MUC affiliations to the numeric codes and names the screens use. Also
 * checks MucRoom's publish against an in-memory flag store and a scripted server, whose answer the
 * test flips between calls.
 */
package com.cylevel.youchat.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * The rules the group screens rest on: the affiliation codes that decide who may invite, kick and
 * hand over a group, and the visibility flag of a group, which changes only once the server has
 * accepted the change.
 */
public class MucRulesTest {

    @Test
    public void affiliationsMapToTheCodesTheScreensCompare() {
        // Each name maps to its own code, and a code given straight to the constructor maps back
        // to its name.
        assertEquals(0, MucMember.fromAffiliation("alice@youchat", "owner").getAffiliation());
        assertEquals(1, MucMember.fromAffiliation("bob@youchat", "admin").getAffiliation());
        assertEquals(2, MucMember.fromAffiliation("carol@youchat", "member").getAffiliation());
        assertEquals(3, MucMember.fromAffiliation("dave@youchat", "outcast").getAffiliation());
        assertEquals(4, MucMember.fromAffiliation("erin@youchat", "none").getAffiliation());
        assertEquals("admin", MucMember.fromAffiliation("bob@youchat", "admin").getAffiliationName());
        assertEquals("none", new MucMember("erin@youchat", 4).getAffiliationName());
    }

    @Test
    public void roomItemsDropTheResourceAndReadOutcastAsGone() {
        // Room items carry full JIDs with a resource. Outcast read from an item gives 4, the same
        // code as none, whereas fromAffiliation gives 3 for outcast.
        MucMember admin = MucMember.fromItem(new MUCItem(MUCAffiliation.admin, "bob@youchat/phone"));
        MucMember outcast = MucMember.fromItem(new MUCItem(MUCAffiliation.outcast, "dave@youchat/phone"));

        assertEquals("bob@youchat", admin.getJid());
        assertEquals(1, admin.getAffiliation());
        assertEquals(4, outcast.getAffiliation());
    }

    @Test
    public void publishingStoresTheFlagOnlyAfterTheServerAccepted() throws Exception {
        final Map<String, Boolean> flags = new HashMap<>();
        // An in-memory store in which an unknown room reads as not public, since a missing entry
        // is not TRUE.
        MucRoom.VisibilityListener store = new MucRoom.VisibilityListener() {
            @Override
            public void setPublic(String roomJid, boolean isPublic) {
                flags.put(roomJid, isPublic);
            }

            @Override
            public boolean isPublic(String roomJid) {
                return Boolean.TRUE.equals(flags.get(roomJid));
            }
        };
        // Flipped below, so the fake server refuses the second publish as it refuses a request
        // from a non-owner.
        final boolean[] accepted = {true};
        final String[] published = new String[1];
        MucRoom.MucRemote server = new MucRoom.MucRemote() {
            @Override
            public void publish(String node, boolean publish) throws MucPublishException {
                if (!accepted[0]) throw new MucPublishException("requestAllowedOnlyForOwner");
                published[0] = node;
            }

            @Override
            public void enter(String room) {
            }
        };
        // The room is wired to the fake server and the in-memory store.
        MucRoom room = MucRoom.create("team@conference.youchat", server, store);

        room.publish(true);
        // The server is given the room's local part, team, and not the full JID.
        assertEquals("team", published[0]);
        assertTrue(room.isPublic("team@conference.youchat"));

        accepted[0] = false;
        try {
            room.publish(false);
            fail("a refused publish is reported");
        } catch (MucPublishException expected) {
            // The refused change leaves the stored flag true, so the store was written only on the
            // accepted call.
            assertTrue(room.isPublic("team@conference.youchat"));
        }
        assertFalse(room.isPublic("other@conference.youchat"));
    }
}
