// Stand-in for Realm's io.realm.RealmAsyncTask (Realm ships only as an Android AAR with a native
// core).
package io.realm;

/**
 * A transaction running on Realm's thread pool.
 */
public interface RealmAsyncTask {

    /** Stops it: a transaction not yet committed is rolled back and its callbacks are dropped. */
    void cancel();

    boolean isCancelled();
}
