// Stand-in for Realm's io.realm.internal.RealmObjectProxy (Realm ships only as an Android AAR with a
// native core).
package io.realm.internal;

import io.realm.RealmModel;

/**
 * Implemented by the generated proxy of each model class; a managed object of a class whose
 * module has a generated mediator is an instance of its proxy.
 */
public interface RealmObjectProxy extends RealmModel {

    /**
     * Called from the model's constructor: binds the new object to the realm and row that
     * BaseRealm.objectContext holds for this thread while the mediator creates it.
     */
    void realm$injectObjectContext();

    /**
     * The detached copy of one object, made at the given depth of a copyFromRealm.
     */
    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
