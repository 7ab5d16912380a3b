// Stand-in for Realm's io.realm.ImportFlag (Realm ships only as an Android AAR with a native core).
package io.realm;

/**
 * Options of copyToRealm and copyToRealmOrUpdate. The in-memory Realm writes every field in
 * either case, so the flag changes nothing there.
 */
public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
