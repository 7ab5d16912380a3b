package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.i1;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for a chat participant. Each field is read and written through its i1 accessor pair,
 * for example v(String) sets name and N() returns it.
 */
public class Participant2 extends RealmObject implements i1 {
    private String name;
    private String phone;
    private String avatar;
    private boolean muted;
    private Owner owner;

    public Participant2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public String N() { return name; }
    @Override public void v(String name) { this.name = name; }
    @Override public String M() { return phone; }
    @Override public void m(String phone) { this.phone = phone; }
    @Override public String a2() { return avatar; }
    @Override public void W(String avatar) { this.avatar = avatar; }
    @Override public boolean I() { return muted; }
    @Override public void b(boolean muted) { this.muted = muted; }
    @Override public Owner b2() { return owner; }
    @Override public void a(Owner owner) { this.owner = owner; }
}
