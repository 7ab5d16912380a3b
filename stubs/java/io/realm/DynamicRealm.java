// Stand-in for Realm's io.realm.DynamicRealm (Realm ships only as an Android AAR with a native core):
// the realm a migration gets, which names classes by table name.
package io.realm;

/**
 * A realm whose queries name a class by its table name and return DynamicRealmObjects.
 */
public class DynamicRealm extends BaseRealm {

    DynamicRealm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkIfValid();
        return RealmQuery.createDynamicQuery(this, className);
    }
}
