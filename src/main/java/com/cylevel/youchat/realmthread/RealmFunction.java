/*
 * Callback that computes a value from the looper thread's Realm for a waiting caller.
 */
package com.cylevel.youchat.realmthread;

import io.realm.Realm;

public interface RealmFunction<T> {

    T apply(Realm realm);
}
