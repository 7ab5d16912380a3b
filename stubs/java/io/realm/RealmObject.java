// Stand-in for Realm's io.realm.RealmObject (Realm ships only as an Android AAR with a native core).
// A managed object is the stored instance itself; its row says where it is stored.
package io.realm;

import io.realm.internal.Row;

import java.util.Arrays;

/**
 * Base class of the model classes. An object made with new is unmanaged; the one a realm returns
 * is managed: stored, seen by queries, valid until deleted.
 */
public abstract class RealmObject implements RealmModel {

    /** The row of a managed object; null while unmanaged. Transient: no serializer follows it. */
    transient Row realm$row;

    void realm$attach(Row row) {
        realm$row = row;
    }

    private static RealmStore.StoredRow row(RealmModel object) {
        return (RealmStore.StoredRow) ((RealmObject) object).realm$row;
    }

    /** True for an unmanaged object, and for a managed one until it is deleted. */
    public final boolean isValid() {
        return isValid(this);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        RealmStore.StoredRow row = row(object);
        return row == null || row.valid;
    }

    public boolean isManaged() {
        return isManaged(this);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return row(object) != null;
    }

    /** Deletes the object from its realm; it must be managed, and a write transaction open. */
    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore.StoredRow row = row(object);
        if (row == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!row.valid) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        row.store.delete(Arrays.asList((RealmObject) object));
    }

    /**
     * Tells the listener after each commit that changed a field of this object or deleted it.
     */
    public final <E extends RealmModel> void addChangeListener(final RealmChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        final RealmStore.StoredRow row = row(this);
        if (row == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        row.store.addObserver(new RealmStore.Observer(this, listener) {
            private Object[] last = ModelCopier.readFields(RealmObject.this);
            private boolean deleted;

            @Override
            @SuppressWarnings("unchecked")
            void deliver() {
                if (deleted) {
                    return;
                }
                Object[] now = ModelCopier.readFields(RealmObject.this);
                deleted = !row.valid;
                if (deleted || !Arrays.deepEquals(last, now)) {
                    last = now;
                    listener.onChange((E) RealmObject.this);
                }
            }
        });
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        RealmStore.StoredRow row = row(this);
        if (row != null) {
            row.store.removeObservers(this, listener);
        }
    }
}
