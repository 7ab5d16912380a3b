// Stand-in for Realm's io.realm.internal.Row (Realm ships only as an Android AAR with a native core).
// In the in-memory Realm a row is the handle of one stored object.
package io.realm.internal;

/**
 * The place of one object in a realm: valid from when the object is stored until it is deleted.
 */
public interface Row {

    boolean isValid();
}
