// Stand-in for Realm's io.realm.RealmSchema (Realm ships only as an Android AAR with a native core).
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

import java.util.HashMap;
import java.util.Map;

/**
 * The classes of a realm: their column info, made by the realm's mediator, and, for a migration,
 * the class schemas by table name.
 */
public class RealmSchema {

    private final BaseRealm realm;
    private final Map<Class<? extends RealmModel>, ColumnInfo> columnInfos = new HashMap<>();
    private final Map<String, RealmObjectSchema> objectSchemas = new HashMap<>();
    private OsSchemaInfo schemaInfo;

    RealmSchema(BaseRealm realm) {
        this.realm = realm;
    }

    /** The column info of a class, as the mediator's createColumnInfo makes it. */
    synchronized ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        ColumnInfo columnInfo = columnInfos.get(clazz);
        if (columnInfo == null) {
            RealmProxyMediator mediator = realm.configuration.getSchemaMediator();
            if (schemaInfo == null) {
                schemaInfo = new OsSchemaInfo(mediator.getExpectedObjectSchemaInfoMap());
            }
            columnInfo = mediator.createColumnInfo(clazz, schemaInfo);
            columnInfos.put(clazz, columnInfo);
        }
        return columnInfo;
    }

    /** The model class stored in a table, or null when none of the realm's classes is. */
    Class<? extends RealmModel> modelClass(String className) {
        RealmProxyMediator mediator = realm.configuration.getSchemaMediator();
        for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
            if (mediator.getSimpleClassName(clazz).equals(className)) {
                return clazz;
            }
        }
        return null;
    }

    /** The schema of a class by its table name, or null when the realm has no such class. */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = objectSchemas.get(className);
        if (schema == null) {
            Class<? extends RealmModel> clazz = modelClass(className);
            if (clazz == null && !realm.store.tableNames().contains(className)) {
                return null;
            }
            schema = new RealmObjectSchema(realm, className, clazz);
            objectSchemas.put(className, schema);
        }
        return schema;
    }

    public RealmObjectSchema create(String className) {
        if (get(className) != null) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(realm, className, null);
        objectSchemas.put(className, schema);
        realm.store.table(className);
        return schema;
    }

    /** Drops a class and its objects. */
    public void remove(String className) {
        realm.checkIfInTransaction();
        objectSchemas.remove(className);
        realm.store.dropTable(className);
    }
}
