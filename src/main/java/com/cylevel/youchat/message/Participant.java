package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_ParticipantRealmProxyInterface;

/**
 * Realm model for a chat participant. The public get and set methods call the realmGet$ and
 * realmSet$ accessor methods rather than the fields, so a subclass's overrides take effect.
 */
public class Participant extends RealmObject implements com_cylevel_youchat_message_ParticipantRealmProxyInterface {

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

    public String getIdValue() { return realmGet$id(); }
    public void setIdValue(String id) { realmSet$id(id); }
    public String getNickValue() { return realmGet$nick(); }
    public void setNickValue(String nick) { realmSet$nick(nick); }
    public void setTimestampValue(long timestamp) { realmSet$timestamp(timestamp); }
    public long getTimestampValue() { return realmGet$timestamp(); }

    @Override public String realmGet$id() { return id; }
    @Override public void realmSet$id(String id) { this.id = id; }
    @Override public String realmGet$nick() { return nick; }
    @Override public void realmSet$nick(String nick) { this.nick = nick; }
    @Override public void realmSet$timestamp(long t) { this.timestamp = t; }
    @Override public long realmGet$timestamp() { return timestamp; }
}
