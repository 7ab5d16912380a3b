/*
 * Wraps a Smack roster item with the contact's last presence, a nickname from a stored profile or
 * vCard, and a pending flag set by its owner. Equality and hash rest only on the item's user JID,
 * while the sort order also depends on groups, presence and name, so a contact can move within a
 * sorted set without changing identity.
 */
package com.cylevel.youchat.roster;

import android.text.TextUtils;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.message.Attachment;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class RosterContact implements Comparable<RosterContact> {

    private RosterPacket.Item rosterItem;

    private Presence presence;

    private String nickname;

    private boolean pending;

    public RosterContact() {}

    public static RosterContact fromItem(RosterPacket.Item item) {
        RosterContact contact = new RosterContact();
        contact.rosterItem = item;
        return contact;
    }

    /**
     * Available presence ranks 0; anything else, including no presence yet, ranks 1.
     */
    private int presenceRank() {
        if (presence != null && presence.isAvailable()) return 0;
        return 1;
    }

    /**
     * Sorts the "Favorites" group first, then available contacts, then display name ignoring case,
     * then user JID. Example: a non-favorite online "zed" and an offline "amy" tie on rank 1, so
     * presence 0 vs 1 puts "zed" first. The JID tie-break keeps same-named contacts distinct in a
     * sorted set, which drops elements comparing as 0.
     */
    @Override
    public int compareTo(RosterContact rosterContact) {
        int favoriteRank;
        if (!getItem().getGroupNames().contains("Favorites"))
            favoriteRank = 1;
        else
            favoriteRank = 0;
        int otherFavoriteRank;
        if (!rosterContact.getItem().getGroupNames().contains("Favorites"))
            otherFavoriteRank = 1;
        else
            otherFavoriteRank = 0;
        if (favoriteRank == otherFavoriteRank) {
            if (presenceRank() == rosterContact.presenceRank()) {
                if (!getDisplayName().toLowerCase().equals(rosterContact.getDisplayName().toLowerCase()))
                    return getDisplayName().compareToIgnoreCase(rosterContact.getDisplayName());
                else
                    return getUser().compareTo(rosterContact.getUser());
            } else return presenceRank() - rosterContact.presenceRank();
        } else {
            return favoriteRank - otherFavoriteRank;
        }
    }

    RosterPacket.Item getItem() {
        return rosterItem;
    }

    public String getName() {
        return getItem().getName();
    }

    /**
     * Profile and vCard write the same nickname field, so whichever was applied last wins.
     */
    void applyProfile(Attachment profile) {
        nickname = profile.getNickname();
    }

    void setItem(RosterPacket.Item item) {
        rosterItem = item;
    }

    void applyVCard(VCard vCard) {
        this.nickname = vCard.getNickName();
    }

    public String getUser() {
        return getItem().getUser();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * True when no presence is stored yet or when the type or status text differ; the argument
     * must not be null.
     */
    boolean presenceDiffers(Presence presence) {
        if (getPresence() == null) return true;
        boolean typEql = getPresence().getType() == presence.getType();
        boolean statusEql = TextUtils.equals(getPresence().getStatus(), presence.getStatus());
        return !typEql || !statusEql;
    }

    /**
     * Uses the roster name, then the nickname, then formatUsername of the JID local part, skipping
     * null or blank values; "alice@host" with neither set gives formatUsername("alice").
     */
    public String getDisplayName() {
        String name = getItem().getName();

        if (!Strings.isEmptyOrWhitespace(name)) return name;

        if (!Strings.isEmptyOrWhitespace(nickname)) return nickname;

        return StringUtils.formatUsername(org.jxmpp.util.XmppStringUtils.parseLocalpart(getItem().getUser()));
    }

    void updatePresence(Presence presence) {
        // The incoming object is mutated: going unavailable keeps the previous status text.
        if (!presence.isAvailable() && getPresence() != null) presence.setStatus(getPresence().getStatus());

        this.presence = presence;
    }

    public String getNickname() {
        return nickname;
    }

    public Presence getPresence() {
        return presence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || RosterContact.class != o.getClass()) return false;

        RosterContact that = (RosterContact) o;
        return getItem().getUser().equals(that.getItem().getUser());
    }

    public boolean isMutual() {
        return getItem().getItemType().equals(RosterPacket.ItemType.both);
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    public int hashCode() {
        return getItem().getUser().hashCode();
    }

    public boolean isFavorite() {
        return getItem().getGroupNames().contains("Favorites");
    }

}
