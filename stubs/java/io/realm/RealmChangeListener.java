// Stand-in for Realm's io.realm.RealmChangeListener (Realm ships only as an Android AAR with a
// native core).
package io.realm;

/**
 * Told after a commit changed what it watches (a realm, a live result list or one object). It is
 * called on the Looper of the thread that added it, or on the committing thread when that thread
 * has none.
 */
public interface RealmChangeListener<T> {

    void onChange(T t);
}
