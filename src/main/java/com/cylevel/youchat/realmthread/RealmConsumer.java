/*
 * Callback that receives the looper thread's Realm when the caller needs no result.
 */
package com.cylevel.youchat.realmthread;

import io.realm.Realm;

public interface RealmConsumer {

    void accept(Realm realm);
}
