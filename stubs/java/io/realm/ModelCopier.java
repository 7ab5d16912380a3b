// Stand-in for the copying code Realm's annotation processor generates into each proxy (Realm ships
// only as an Android AAR with a native core). The generated proxies and ModuleMediator call it; it
// copies an object's persisted fields by reflection.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies model objects into a realm (copyToRealm, copyToRealmOrUpdate, insert) and out of it
 * (copyFromRealm), following links and lists.
 */
final class ModelCopier {

    private ModelCopier() {
    }

    /** The model class of an object: a proxy's superclass, else its own class. */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> Class<E> modelClass(RealmModel object) {
        Class<?> clazz = object.getClass();
        return (Class<E>) (object instanceof RealmObjectProxy ? clazz.getSuperclass() : clazz);
    }

    static <E> E newUnmanaged(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an object of " + clazz.getName()
                    + ": a model class needs a constructor without arguments", e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Collection<Field> fields(RealmModel object) {
        return OsObjectSchemaInfo.of(modelClass(object)).getFields();
    }

    /** The values of an object's fields, a list field as a copy of its entries. */
    static Object[] readFields(RealmModel object) {
        Collection<Field> fields = fields(object);
        Object[] values = new Object[fields.size()];
        int i = 0;
        for (Field field : fields) {
            Object value = get(field, object);
            values[i++] = value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value;
        }
        return values;
    }

    /** Puts back values read by readFields; a list field keeps its list and gets the entries back. */
    @SuppressWarnings("unchecked")
    static void writeFields(RealmModel object, Object[] values) {
        int i = 0;
        for (Field field : fields(object)) {
            Object value = values[i++];
            Object current = get(field, object);
            if (current instanceof RealmList && value instanceof List) {
                ((RealmList<Object>) current).replaceEntries((List<Object>) value);
            } else {
                set(field, object, value);
            }
        }
    }

    /** Clears the links of an object to deleted objects. */
    static void unlink(RealmModel object, Map<RealmObject, Boolean> deleted) {
        for (Field field : fields(object)) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                List<Object> kept = new ArrayList<>();
                boolean changed = false;
                for (Object entry : (RealmList<?>) value) {
                    if (deleted.containsKey(entry)) {
                        changed = true;
                    } else {
                        kept.add(entry);
                    }
                }
                if (changed) {
                    writeList(value, kept);
                }
            } else if (value instanceof RealmObject && deleted.containsKey(value)) {
                set(field, object, null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeList(Object list, List<Object> entries) {
        ((RealmList<Object>) list).replaceEntries(entries);
    }

    /**
     * A new managed object of a class, made through the realm's mediator, with an empty managed
     * list in each list field.
     */
    static <E extends RealmModel> E newManaged(BaseRealm realm, Class<E> clazz) {
        String table = realm.tableName(clazz);
        ColumnInfo columnInfo = realm.getSchema().getColumnInfo(clazz);
        RealmStore.StoredRow row = new RealmStore.StoredRow(realm.store, table);
        E object = realm.configuration.getSchemaMediator().newInstance(clazz, realm, row, columnInfo, true,
                Collections.<String>emptyList());
        ((RealmObject) object).realm$attach(row);
        for (Field field : columnInfo.getSchemaInfo().getFields()) {
            if (field.getType() == RealmList.class) {
                set(field, object, RealmList.managed(realm.store));
            }
        }
        realm.store.add(table, (RealmObject) object);
        return object;
    }

    /**
     * The managed copy of an object: with update, the stored object of the same primary key has
     * its fields overwritten; else a new object is stored, refused when its primary key is taken.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E copyOrUpdate(Realm realm, ColumnInfo columnInfo, E object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache) {
        Row row = ((RealmObject) object).realm$row;
        if (row != null && ((RealmStore.StoredRow) row).store == realm.store) {
            return object;
        }
        Object cached = cache.get(object);
        if (cached != null) {
            return (E) cached;
        }
        Class<E> clazz = modelClass(object);
        Field primaryKey = columnInfo.getSchemaInfo().getPrimaryKey();
        E target = null;
        if (primaryKey != null) {
            Object key = get(primaryKey, object);
            target = (E) realm.store.findByPrimaryKey(realm.tableName(clazz), primaryKey, key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " in " + clazz.getSimpleName());
            }
        } else if (update && cache.isEmpty()) {
            // only the object asked for: linked objects without a key are stored as new ones
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        if (target == null) {
            target = newManaged(realm, clazz);
        }
        ((Map<RealmModel, Object>) (Map<?, ?>) cache).put(object, target);
        for (Field field : columnInfo.getSchemaInfo().getFields()) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                set(field, target, realm.copyOrUpdate((RealmModel) value, update, cache));
            } else if (field.getType() == RealmList.class) {
                List<Object> entries = new ArrayList<>();
                if (value != null) {
                    for (Object entry : (List<?>) value) {
                        entries.add(entry instanceof RealmModel ? realm.copyOrUpdate((RealmModel) entry, update, cache) : entry);
                    }
                }
                writeList(get(field, target), entries);
            } else {
                set(field, target, value);
            }
        }
        return target;
    }

    static void insert(Realm realm, ColumnInfo columnInfo, RealmModel object, Map<RealmModel, Long> cache) {
        copyOrUpdate(realm, columnInfo, object, false, new IdentityHashMap<RealmModel, RealmObjectProxy>());
        cache.put(object, (long) realm.store.table(realm.tableName(modelClass(object))).size() - 1);
    }

    /**
     * An unmanaged copy of a managed object. Links are copied down to maxDepth; below it a link is
     * null, and at maxDepth a list is null.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E createDetachedCopy(E realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(realmObject);
        if (cached != null && cached.minDepth <= currentDepth) {
            return (E) cached.object;
        }
        E copy = newUnmanaged(ModelCopier.<E>modelClass(realmObject));
        cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, copy));
        for (Field field : fields(realmObject)) {
            Object value = get(field, realmObject);
            if (value instanceof RealmModel) {
                set(field, copy, createDetachedCopy((RealmModel) value, currentDepth + 1, maxDepth, cache));
            } else if (value instanceof RealmList) {
                if (currentDepth == maxDepth) {
                    set(field, copy, null);
                } else {
                    RealmList<Object> list = new RealmList<>();
                    for (Object entry : (RealmList<?>) value) {
                        list.add(entry instanceof RealmModel ? createDetachedCopy((RealmModel) entry, currentDepth + 1, maxDepth, cache) : entry);
                    }
                    set(field, copy, list);
                }
            } else {
                set(field, copy, value);
            }
        }
        return copy;
    }
}
