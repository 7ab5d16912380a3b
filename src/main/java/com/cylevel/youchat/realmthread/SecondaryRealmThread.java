package com.cylevel.youchat.realmthread;

import com.cylevel.youchat.realm.util.RealmUtil;

import io.realm.Realm;

/**
 * Its getRealm() result is opened once on this thread and serves every task posted here.
 */
public class SecondaryRealmThread extends RealmHandlerThread {
    SecondaryRealmThread(String name, int priority) {
        super(name, priority);
    }

    @Override
    Realm getRealm() {
        return RealmUtil.getTicketsRealm();
    }
}
