// Stand-in for Realm's io.realm.OrderedRealmCollection (Realm ships only as an Android AAR with a
// native core).
package io.realm;

import java.util.List;

/**
 * A list of realm objects: RealmResults or RealmList.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
