package com.cylevel.youchat.message;

import com.cylevel.youchat.muc.MucMember;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.m0;

/**
 * Realm model for a room occupant. The letter-named methods implement m0 and read or write the
 * fields directly.
 */
public class MucOccupant extends RealmObject implements m0 {
    String jid, nick;
    int affiliate;

    /**
     * Builds an unmanaged occupant from a MucMember. The member's affiliation is stored as rank.
     */
    public static MucOccupant fromMuc(MucMember member) {
        MucOccupant occupant = new MucOccupant();
        occupant.o(member.getJid());
        occupant.a0(member.getNick());
        occupant.p(member.getAffiliation());
        return occupant;
    }

    /**
     * When Realm creates its proxy subclass, the object context is injected before any accessor
     * runs.
     */
    public MucOccupant() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getJidValue() { return x1(); }
    public void setRankValue(int rank) { p(rank); }
    public int getRankValue() { return V1(); }
    public String getNameValue() { return O(); }

    @Override public String O() { return jid; }
    @Override public void o(String jid) { this.jid = jid; }
    @Override public void p(int rank) { this.affiliate = rank; }
    @Override public int V1() { return affiliate; }
    @Override public String x1() { return nick; }
    @Override public void a0(String nick) { this.nick = nick; }
}
