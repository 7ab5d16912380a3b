// Stand-in for Realm's io.realm.RealmMigration (Realm ships only as an Android AAR with a native
// core).
package io.realm;

/**
 * Brings a realm stored under an older schemaVersion to the configuration's version. The in-memory
 * Realm calls it when a realm already open in this process is opened again with a higher version.
 */
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
