// Stand-in for Realm's io.realm.RealmObjectSchema (Realm ships only as an Android AAR with a native
// core). Fields of the in-memory Realm are those of the model classes, so a migration's schema
// changes only keep the field list of a class; transform works on the stored objects.
package io.realm;

import io.realm.internal.OsObjectSchemaInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The schema of one class, as a migration changes it.
 */
public class RealmObjectSchema {

    private final BaseRealm realm;
    private final String className;
    private final Set<String> fieldNames = new LinkedHashSet<>();
    private String primaryKey;

    RealmObjectSchema(BaseRealm realm, String className, Class<? extends RealmModel> clazz) {
        this.realm = realm;
        this.className = className;
        if (clazz != null) {
            OsObjectSchemaInfo info = OsObjectSchemaInfo.of(clazz);
            for (Field field : info.getFields()) {
                fieldNames.add(field.getName());
            }
            primaryKey = info.getPrimaryKey() != null ? info.getPrimaryKey().getName() : null;
        }
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(fieldNames);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (!fieldNames.add(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.PRIMARY_KEY) {
                addPrimaryKey(fieldName);
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return addField(fieldName, RealmModel.class);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return addField(fieldName, RealmList.class);
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!fieldNames.remove(fieldName)) {
            throw new IllegalStateException(fieldName + " does not exist.");
        }
        if (fieldName.equals(primaryKey)) {
            primaryKey = null;
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (primaryKey != null) {
            throw new IllegalStateException("Field '" + primaryKey + "' has been already defined as primary key.");
        }
        if (!fieldNames.contains(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        primaryKey = fieldName;
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        if (primaryKey == null) {
            throw new IllegalStateException(className + " doesn't have a primary key.");
        }
        primaryKey = null;
        return this;
    }

    /** Runs the function on every stored object of the class. */
    public RealmObjectSchema transform(Function function) {
        for (RealmObject object : new ArrayList<>(realm.store.table(className))) {
            function.apply(new DynamicRealmObject(realm, object));
        }
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
