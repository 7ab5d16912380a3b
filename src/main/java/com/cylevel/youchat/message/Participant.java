package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.o0;

/**
 * Realm model for a chat participant. The public get and set methods call the o0 accessor methods
 * rather than the fields, so a subclass's overrides take effect.
 */
public class Participant extends RealmObject implements o0 {

    private String id, nick;
    private long timestamp;

    /**
     * On a Realm proxy, the object context is injected before any accessor is used.
     */
    public Participant() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getIdValue() { return a(); }
    public void setIdValue(String id) { c(id); }
    public String getNickValue() { return l0(); }
    public void setNickValue(String nick) { d0(nick); }
    public void setTimestampValue(long timestamp) { f(timestamp); }
    public long getTimestampValue() { return w2(); }

    @Override public String a() { return id; }
    @Override public void c(String id) { this.id = id; }
    @Override public String l0() { return nick; }
    @Override public void d0(String nick) { this.nick = nick; }
    @Override public void f(long t) { this.timestamp = t; }
    @Override public long w2() { return timestamp; }
}
