// Stand-in for Realm's io.realm.RealmList (Realm ships only as an Android AAR with a native core).
package io.realm;

import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list field of a model. Unmanaged it is a plain list. Managed (the list of a stored object) it
 * can only change in a write transaction, and an unmanaged object added to it is first copied
 * into the realm (updating the stored one of the same primary key, if the class has one).
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final List<E> entries = new CopyOnWriteArrayList<>();
    /** The store of a managed list; null while unmanaged. */
    private final RealmStore store;

    public RealmList() {
        this.store = null;
    }

    @SafeVarargs
    public RealmList(E... objects) {
        this.store = null;
        entries.addAll(Arrays.asList(objects));
    }

    private RealmList(RealmStore store) {
        this.store = store;
    }

    static <E> RealmList<E> managed(RealmStore store) {
        return new RealmList<>(store);
    }

    /** The stored objects of a list, for a query over it. */
    static List<RealmObject> rawEntries(RealmList<?> list) {
        List<RealmObject> objects = new ArrayList<>();
        for (Object entry : list.entries) {
            objects.add((RealmObject) entry);
        }
        return objects;
    }

    /** Sets the entries without the checks and copies of add: for the realm's own copying. */
    void replaceEntries(List<E> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
        modCount++;
    }

    @Override
    public E get(int location) {
        return entries.get(location);
    }

    @Override
    public int size() {
        return entries.size();
    }

    /** The first element; an empty list throws IndexOutOfBoundsException, as Realm's does. */
    public E first() {
        if (entries.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }

    /**
     * A managed list is walked over a snapshot, so changes made meanwhile, on this thread or by a
     * transaction on another, do not disturb the walk; remove() takes the entry out of the list.
     */
    @Override
    public Iterator<E> iterator() {
        if (store == null) {
            return super.iterator();
        }
        final Iterator<E> snapshot = entries.iterator();
        return new Iterator<E>() {
            private E last;

            @Override
            public boolean hasNext() {
                return snapshot.hasNext();
            }

            @Override
            public E next() {
                last = snapshot.next();
                return last;
            }

            @Override
            public void remove() {
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) == last) {
                        RealmList.this.remove(i);
                        return;
                    }
                }
            }
        };
    }

    /** The last element; an empty list throws IndexOutOfBoundsException, as Realm's does. */
    public E last() {
        if (entries.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(entries.size() - 1);
    }

    @Override
    public void add(int location, E object) {
        entries.add(location, managedEntry(object));
        modCount++;
    }

    @Override
    public E set(int location, E object) {
        return entries.set(location, managedEntry(object));
    }

    @Override
    public E remove(int location) {
        checkWritable();
        modCount++;
        return entries.remove(location);
    }

    @Override
    public void clear() {
        checkWritable();
        entries.clear();
        modCount++;
    }

    private void checkWritable() {
        if (store != null) {
            store.checkIfInTransaction();
        }
    }

    /** The object as the list holds it: in a managed list, a managed copy of an unmanaged object. */
    @SuppressWarnings("unchecked")
    private E managedEntry(E object) {
        checkWritable();
        if (store == null || !(object instanceof RealmModel) || RealmObject.isManaged((RealmModel) object)) {
            return object;
        }
        RealmModel model = (RealmModel) object;
        boolean update = OsObjectSchemaInfo.of(ModelCopier.modelClass(model)).getPrimaryKey() != null;
        return (E) ((Realm) store.writer).copyOrUpdate(model, update, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public RealmQuery<E> where() {
        checkManaged();
        return RealmQuery.createQueryFromList(store.realmOfThisThread(), this);
    }

    /** The stored objects of a managed list sorted by one field, ascending. */
    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    /** Deletes every object of a managed list from the realm, which also empties the list. */
    public boolean deleteAllFromRealm() {
        checkManaged();
        if (entries.isEmpty()) {
            return false;
        }
        store.delete(rawEntries(this));
        entries.clear();
        modCount++;
        return true;
    }

    private void checkManaged() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
    }

    public boolean isManaged() {
        return store != null;
    }
}
