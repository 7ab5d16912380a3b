package com.cylevel.youchat.message;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.s0;

/**
 * Realm model of a titled group of sessions. o and k read and write the title, while n0 and i read
 * and write the sessions list.
 */
public class MessageGroup extends RealmObject implements s0 {
    private String title;
    private RealmList<Session> sessions;

    public MessageGroup () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public String o() { return title; }
    @Override public void k(String t) { title = t; }
    @Override public RealmList n0() { return sessions; }
    @Override public void i(RealmList s){ sessions = s; }

}
