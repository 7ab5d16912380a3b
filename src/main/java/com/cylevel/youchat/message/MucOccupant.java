/*
 * Stores a room occupant's jid, nick and affiliation as a Realm object. fromMuc copies those three
 * values from a MucMember into a new unmanaged instance, which a caller can then copy into a
 * Realm. The public *Value accessors go through realmGet$/realmSet$, so they also work on a
 * managed proxy.
 */
package com.cylevel.youchat.message;

import com.cylevel.youchat.muc.MucMember;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_MucOccupantRealmProxyInterface;

/**
 * Realm model for a room occupant. The realmGet$ and realmSet$ methods read or write the fields
 * directly.
 */
public class MucOccupant extends RealmObject implements com_cylevel_youchat_message_MucOccupantRealmProxyInterface {
    String jid, nick;
    /**
     * Holds the value fromMuc takes from getAffiliation(); it is 0 on a new object until set.
     */
    int affiliate;

    /**
     * Builds an unmanaged occupant from a MucMember. The member's affiliation is stored as
     * affiliate.
     */
    public static MucOccupant fromMuc(MucMember member) {
        // Built with new, so this is not a proxy: the constructor skips context injection and the
        // setters below write the plain fields.
        MucOccupant occupant = new MucOccupant();
        occupant.realmSet$jid(member.getJid());
        occupant.realmSet$nick(member.getNick());
        occupant.realmSet$affiliate(member.getAffiliation());
        return occupant;
    }

    public MucOccupant() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getNickValue() { return realmGet$nick(); }
    public void setAffiliateValue(int affiliate) { realmSet$affiliate(affiliate); }
    public int getAffiliateValue() { return realmGet$affiliate(); }
    public String getJidValue() { return realmGet$jid(); }

    @Override public String realmGet$jid() { return jid; }
    @Override public void realmSet$jid(String jid) { this.jid = jid; }
    @Override public void realmSet$affiliate(int affiliate) { this.affiliate = affiliate; }
    @Override public int realmGet$affiliate() { return affiliate; }
    @Override public String realmGet$nick() { return nick; }
    @Override public void realmSet$nick(String nick) { this.nick = nick; }
}
