// Stand-in for Realm's io.realm.DynamicRealmObject (Realm ships only as an Android AAR with a native
// core): a stored object read and written by field name.
package io.realm;

import io.realm.internal.OsObjectSchemaInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A stored object seen through its field names, as a migration sees it.
 */
public class DynamicRealmObject extends RealmObject {

    private final BaseRealm realm;
    final RealmObject object;

    DynamicRealmObject(BaseRealm realm, RealmObject object) {
        this.realm = realm;
        this.object = object;
        realm$attach(object.realm$row);
    }

    private Field field(String fieldName) {
        Field field = OsObjectSchemaInfo.of(ModelCopier.modelClass(object)).getField(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        return field;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        Object value = ModelCopier.get(field(fieldName), object);
        return (E) (value instanceof RealmObject ? new DynamicRealmObject(realm, (RealmObject) value) : value);
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) ModelCopier.get(field(fieldName), object);
    }

    /** The entries of a list field; deleting them from the realm also takes them out of the list. */
    public RealmList<DynamicRealmObject> getList(String fieldName) {
        List<DynamicRealmObject> entries = new ArrayList<>();
        for (Object entry : (RealmList<?>) ModelCopier.get(field(fieldName), object)) {
            entries.add(new DynamicRealmObject(realm, (RealmObject) entry));
        }
        RealmList<DynamicRealmObject> list = RealmList.managed(realm.store);
        list.replaceEntries(entries);
        return list;
    }

    public void set(String fieldName, Object value) {
        realm.checkIfInTransaction();
        ModelCopier.set(field(fieldName), object, value instanceof DynamicRealmObject ? ((DynamicRealmObject) value).object : value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }
}
