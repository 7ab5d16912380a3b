// Stand-in for Realm's io.realm.internal.util.Pair (Realm ships only as an Android AAR with a native
// core).
package io.realm.internal.util;

/**
 * Two values held together.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
