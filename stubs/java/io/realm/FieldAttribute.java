// Stand-in for Realm's io.realm.FieldAttribute (Realm ships only as an Android AAR with a native
// core).
package io.realm;

/**
 * Attributes a migration gives a field it adds.
 */
public enum FieldAttribute {
    PRIMARY_KEY
}
