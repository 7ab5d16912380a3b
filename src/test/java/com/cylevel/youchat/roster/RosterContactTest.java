/*
 * Builds contacts from roster items, marking favourites with a group and online state with a
 * presence. One test lets a TreeSet sort them by RosterContact's own ordering and compares the
 * resulting user order. The other checks which name each contact shows.
 */
package com.cylevel.youchat.roster;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.junit.Test;

/**
 * The order of the contact list: favourites first, then who is online, then by name ignoring case,
 * and two contacts with the same name both stay in the list; the name shown for each.
 */
public class RosterContactTest {

    /**
     * Membership in the "Favorites" group marks a favourite, and an available or unavailable
     * presence sets whether the contact is online.
     */
    private static RosterContact contact(String user, String name, boolean favourite, boolean online) {
        RosterPacket.Item item = new RosterPacket.Item(user, name);
        if (favourite) item.addGroupName("Favorites");
        RosterContact contact = RosterContact.fromItem(item);
        contact.updatePresence(new Presence(online ? Presence.Type.available : Presence.Type.unavailable));
        return contact;
    }

    @Test
    public void favouritesThenOnlineThenByName() {
        // A TreeSet drops any element that compares equal to one it holds, so keeping both "anna"
        // and "Anna" proves their tie is broken by something beyond the case-insensitive name.
        TreeSet<RosterContact> sorted = new TreeSet<>(Arrays.asList(
                contact("4@youchat", "anna", false, false),
                contact("1@youchat", "Zoe", true, false),
                contact("3@youchat", "bob", false, true),
                contact("2@youchat", "Carl", false, true),
                contact("5@youchat", "Anna", false, false)));

        List<String> users = new ArrayList<>();
        for (RosterContact contact : sorted) users.add(contact.getUser());

        // Traced: 1 (favourite, offline) comes first; then the online bob (3) and Carl (2) in name
        // order; then the offline anna (4) and Anna (5).
        assertEquals(Arrays.asList("1@youchat", "3@youchat", "2@youchat", "4@youchat", "5@youchat"), users);
    }

    @Test
    public void displayNameIsTheRosterNameThenTheNicknameThenTheUser() {
        RosterContact named = contact("7@youchat", "Work", false, false);
        // An empty roster name does not count, so the nickname from the vCard is used.
        RosterContact nicknamed = contact("8@youchat", "", false, false);
        org.jivesoftware.smackx.vcardtemp.packet.VCard card = new org.jivesoftware.smackx.vcardtemp.packet.VCard();
        card.setNickName("nick");
        nicknamed.applyVCard(card);
        RosterContact bare = contact("9@youchat", null, false, false);

        assertEquals("Work", named.getDisplayName());
        assertEquals("nick", nicknamed.getDisplayName());
        // With no roster name and no vCard, the name is the user's part before the "@" in
        // "9@youchat".
        assertEquals("9", bare.getDisplayName());
    }
}
