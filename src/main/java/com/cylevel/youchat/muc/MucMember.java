/*
 * Holds one group chat participant as a JID, an optional nickname and an integer affiliation code.
 * The static factories convert Smack and app representations into this form using the codes 0
 * owner, 1 admin, 2 member, 3 outcast and 4 none. getAffiliationName turns a code back into the
 * affiliation name. The factories do not all map the same way, so the factory used decides which
 * codes can appear.
 */
package com.cylevel.youchat.muc;

import com.cylevel.youchat.message.MucOccupant;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jxmpp.util.XmppStringUtils;

public class MucMember {

    String jid;
    String nick;
    int affiliation;

    public MucMember() {

    }

    public MucMember(String jid, int affiliation) {

        this.jid = jid;
        this.affiliation = affiliation;
    }

    /**
     * Copies the occupant's values unchanged, including its integer affiliation code, which is not
     * checked against the 0 to 4 range.
     */
    public static MucMember fromApi(MucOccupant mucOccupant) {
        MucMember member = new MucMember();
        member.jid = mucOccupant.getJidValue();
        member.nick = mucOccupant.getNickValue();
        member.affiliation = mucOccupant.getAffiliateValue();

        return member;
    }

    public static MucMember fromAffiliation(String jid, String affiliation) {
        MucMember member = new MucMember();

        member.jid = jid;
        // fromString parses the text name, so "admin" gives code 1; this is the only factory that
        // keeps outcast as its own code 3.
        switch (MUCAffiliation.fromString(affiliation)) {
            case admin:
                member.affiliation = 1;
                break;
            case member:
                member.affiliation = 2;
                break;

            case outcast:
                member.affiliation = 3;
                break;
            case none:
                member.affiliation = 4;
                break;

            case owner:
                member.affiliation = 0;
                break;

            default:
                member.affiliation = 2;
        }

        return member;
    }

    public static MucMember fromAffiliate(Affiliate affiliate) {
        MucMember member = new MucMember();
        MUCAffiliation affiliation = affiliate.getAffiliation();
        // Only owner and admin are told apart here; member, outcast and none all become code 2,
        // and the nickname stays null.
        if (affiliation == MUCAffiliation.owner) {
            member.affiliation = 0;
        } else if (affiliation == MUCAffiliation.admin) {
            member.affiliation = 1;
        } else {
            member.affiliation = 2;
        }

        member.jid = affiliate.getJid();
        return member;
    }

    public static MucMember fromItem(MUCItem item) {
        MucMember member = new MucMember();
        // The item's JID is reduced to its bare form, so "user@host/phone" becomes "user@host";
        // below, none and outcast both map to code 4.
        member.jid = XmppStringUtils.parseBareJid(item.getJid());
        switch (item.getAffiliation()) {
            case admin:
                member.affiliation = 1;
                break;
            case member:
                member.affiliation = 2;
                break;
            case none:
            case outcast:
                member.affiliation = 4;
                break;

            case owner:
                member.affiliation = 0;
                break;

        }

        return member;
    }

    public int getAffiliation() {
        return affiliation;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAffiliationName() {
        switch (affiliation) {
            case 0:
                return "owner";
            case 1:
                return "admin";
            case 2:
                return "member";
            case 3:
                return "outcast";
            case 4:
                return "none";
        }

        // Codes outside 0 to 4 fall back to "member".
        return "member";
    }

    public String getJid() {
        return jid;
    }

    public String getNick() {
        return nick;
    }
}
