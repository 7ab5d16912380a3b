// Stand-in for Realm's io.realm.internal.OsObjectSchemaInfo (Realm ships only as an Android AAR with
// a native core). Here it holds the persisted fields of one model class, read by reflection.
package io.realm.internal;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The schema of one model class: its persisted fields (every non-static, non-transient field of
 * the class and its superclasses below RealmObject) and its primary key, if one is marked.
 */
public class OsObjectSchemaInfo {

    private static final Map<Class<?>, OsObjectSchemaInfo> BY_CLASS = new ConcurrentHashMap<>();

    private final Class<?> modelClass;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private Field primaryKey;

    private OsObjectSchemaInfo(Class<?> modelClass) {
        this.modelClass = modelClass;
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.put(field.getName(), field);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    primaryKey = field;
                }
            }
        }
    }

    /** The schema of a model class, read once. */
    public static OsObjectSchemaInfo of(Class<?> modelClass) {
        OsObjectSchemaInfo info = BY_CLASS.get(modelClass);
        if (info == null) {
            info = new OsObjectSchemaInfo(modelClass);
            BY_CLASS.put(modelClass, info);
        }
        return info;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public Collection<Field> getFields() {
        return Collections.unmodifiableCollection(fields.values());
    }

    /** The field of that name, or null. */
    public Field getField(String name) {
        return fields.get(name);
    }

    /** The @PrimaryKey field, or null. */
    public Field getPrimaryKey() {
        return primaryKey;
    }
}
