/*
 * Holds a participant's name, phone, avatar, muted flag and a link to an Owner object as a Realm
 * model with no primary key and no public wrappers, so callers read and write it through the
 * realmGet$/realmSet$ pairs directly.
 */
package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.com_cylevel_youchat_message_Participant2RealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model for a chat participant. Each field is read and written through its realmGet$ and
 * realmSet$ accessor pair.
 */
public class Participant2 extends RealmObject implements com_cylevel_youchat_message_Participant2RealmProxyInterface {
    private String name;
    private String phone;
    private String avatar;
    private boolean muted;
    /**
     * Null until realmSet$owner assigns it, while muted starts false and the three strings start
     * null.
     */
    private Owner owner;

    /**
     * Only Realm's generated proxy subclass takes this branch; new Participant2() gives an
     * unmanaged object whose values live in these fields.
     */
    public Participant2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public String realmGet$name() { return name; }
    @Override public void realmSet$name(String name) { this.name = name; }
    @Override public String realmGet$phone() { return phone; }
    @Override public void realmSet$phone(String phone) { this.phone = phone; }
    @Override public String realmGet$avatar() { return avatar; }
    @Override public void realmSet$avatar(String avatar) { this.avatar = avatar; }
    @Override public boolean realmGet$muted() { return muted; }
    @Override public void realmSet$muted(boolean muted) { this.muted = muted; }
    @Override public Owner realmGet$owner() { return owner; }
    @Override public void realmSet$owner(Owner owner) { this.owner = owner; }
}
