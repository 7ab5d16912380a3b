// Stand-in for Realm's io.realm.internal.OsSchemaInfo (Realm ships only as an Android AAR with a
// native core).
package io.realm.internal;

import io.realm.RealmModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The schemas of every model class of one realm, as the realm's mediator expects them.
 */
public class OsSchemaInfo {

    private final Map<Class<? extends RealmModel>, OsObjectSchemaInfo> objectSchemas;

    public OsSchemaInfo(Map<Class<? extends RealmModel>, OsObjectSchemaInfo> objectSchemas) {
        this.objectSchemas = new HashMap<>(objectSchemas);
    }

    public OsObjectSchemaInfo getObjectSchemaInfo(Class<? extends RealmModel> clazz) {
        OsObjectSchemaInfo info = objectSchemas.get(clazz);
        if (info == null) {
            throw new IllegalArgumentException("Class '" + clazz.getName() + "' is not part of the schema for this Realm.");
        }
        return info;
    }
}
