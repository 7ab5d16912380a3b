// Stand-in for Realm's io.realm.RealmResults (Realm ships only as an Android AAR with a native core):
// a live list of the objects a query finds, evaluated again whenever the realm changed.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The objects a query found, kept up to date: after any change to the realm (and at every read
 * while a write transaction is open) the query runs again. Iterators walk a snapshot, so objects
 * may be deleted while iterating.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final BaseRealm realm;
    final RealmQuery.Plan plan;
    private volatile boolean loaded;
    private List<RealmObject> entries = Collections.emptyList();
    private long evaluatedVersion = -1;

    private final List<ResultsObserver> observers = new CopyOnWriteArrayList<>();

    RealmResults(BaseRealm realm, RealmQuery.Plan plan, boolean load) {
        this.realm = realm;
        this.plan = plan;
        Looper looper = Looper.myLooper();
        this.loaded = load || looper == null;
        if (!loaded) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (!loaded && !RealmResults.this.realm.isClosed()) {
                        load();
                        for (ResultsObserver observer : observers) {
                            observer.tell();
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E wrap(BaseRealm realm, RealmObject object, boolean dynamic) {
        return (E) (dynamic ? new DynamicRealmObject(realm, object) : object);
    }

    /** The stored objects now in the list. */
    synchronized List<RealmObject> current() {
        realm.checkIfValid();
        if (!loaded) {
            return Collections.emptyList();
        }
        if (isHeld()) {
            return entries;
        }
        long version = realm.store.version;
        if (version != evaluatedVersion || realm.store.isInTransaction()) {
            entries = plan.evaluate();
            evaluatedVersion = version;
        }
        return entries;
    }

    /**
     * Whether the list, read on the thread its listeners are told on, keeps what it held when they
     * were last told: while another thread writes, and until they are told of its commit. Realm
     * moves a thread to another thread's changes only as it tells that thread's listeners, so a
     * pager or list reading the list stays in step with the notices it gets.
     */
    private boolean isHeld() {
        if (evaluatedVersion < 0) {
            return false;
        }
        for (ResultsObserver observer : observers) {
            if (observer.isOnListenerThread() && (observer.pending || realm.store.isWritingElsewhere())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public E get(int location) {
        return wrap(realm, current().get(location), plan.dynamic);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        List<E> snapshot = new ArrayList<>();
        for (RealmObject object : current()) {
            snapshot.add(RealmResults.<E>wrap(realm, object, plan.dynamic));
        }
        return Collections.unmodifiableList(snapshot).listIterator(location);
    }

    public RealmQuery<E> where() {
        realm.checkIfValid();
        return RealmQuery.createQueryFromResult(this);
    }

    public E first() {
        List<RealmObject> objects = current();
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return wrap(realm, objects.get(0), plan.dynamic);
    }

    public E last() {
        List<RealmObject> objects = current();
        if (objects.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return wrap(realm, objects.get(objects.size() - 1), plan.dynamic);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** A new live list of the same objects in this order. */
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        realm.checkIfValid();
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        return new RealmResults<>(realm, plan.sortedBy(fieldNames, sortOrders), true);
    }

    /** Deletes every object in the list from the realm; false when there was none. */
    public boolean deleteAllFromRealm() {
        realm.checkIfValid();
        List<RealmObject> objects = current();
        if (objects.isEmpty()) {
            return false;
        }
        realm.store.delete(new ArrayList<>(objects));
        return true;
    }

    /** Sets a field of every object in the list; a write transaction must be open. */
    public void setValue(String fieldName, Object value) {
        realm.checkIfInTransaction();
        for (RealmObject object : new ArrayList<>(current())) {
            new DynamicRealmObject(realm, object).set(fieldName, value);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads an asynchronous list now. */
    public synchronized boolean load() {
        loaded = true;
        return true;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    /**
     * Tells the listener after each commit that changed the list: an object came, went, moved or
     * had a field changed. An asynchronous list also tells it once loaded.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.checkIfValid();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        ResultsObserver observer = new ResultsObserver(listener);
        observers.add(observer);
        realm.store.addObserver(observer);
    }

    /** Each object with the values of its fields, to tell whether the list changed. */
    private List<Object> contents() {
        List<Object> contents = new ArrayList<>();
        for (RealmObject object : current()) {
            contents.add(new Identity(object));
            contents.add(Arrays.asList(ModelCopier.readFields(object)));
        }
        return contents;
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.store.removeObservers(this, listener);
        for (ResultsObserver observer : observers) {
            if (observer.listenerKey == listener) {
                observers.remove(observer);
            }
        }
    }

    public void removeAllChangeListeners() {
        realm.store.removeObservers(this, null);
        observers.clear();
    }

    /** A listener of this list, told when the list's contents differ from when it was last told. */
    private final class ResultsObserver extends RealmStore.Observer {
        private List<Object> last = contents();

        ResultsObserver(RealmChangeListener<RealmResults<E>> listener) {
            super(RealmResults.this, listener);
        }

        @Override
        void deliver() {
            for (ResultsObserver observer : observers) {
                observer.pending = false;
            }
            if (realm.isClosed()) {
                removeAllChangeListeners();
            } else if (!contents().equals(last)) {
                tell();
            }
        }

        @SuppressWarnings("unchecked")
        void tell() {
            last = contents();
            ((RealmChangeListener<RealmResults<E>>) listenerKey).onChange(RealmResults.this);
        }
    }

    /** Compares an object by identity, whatever its equals says. */
    private static final class Identity {
        private final Object object;

        Identity(Object object) {
            this.object = object;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other).object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }
}
