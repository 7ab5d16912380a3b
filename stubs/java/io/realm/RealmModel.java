// Stand-in for Realm's io.realm.RealmModel (Realm ships only as an Android AAR with a native core).
package io.realm;

/**
 * Marks a class whose objects a realm can store.
 */
public interface RealmModel {
}
