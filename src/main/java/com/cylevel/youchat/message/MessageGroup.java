/*
 * Realm model pairing a title with a list of Session objects. Session also keeps its own list of
 * MessageGroups, and the two lists are stored separately, so a link made in one direction is not
 * added in the other.
 */
package com.cylevel.youchat.message;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_MessageGroupRealmProxyInterface;

/**
 * Realm model of a titled group of sessions.
 */
public class MessageGroup extends RealmObject implements com_cylevel_youchat_message_MessageGroupRealmProxyInterface {
    private String title;
    /**
     * Null on a new unmanaged group until realmSet$sessions is called.
     */
    private RealmList<Session> sessions;

    public MessageGroup () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public String realmGet$title() { return title; }
    @Override public void realmSet$title(String t) { title = t; }
    @Override public RealmList realmGet$sessions() { return sessions; }
    @Override public void realmSet$sessions(RealmList s){ sessions = s; }

}
