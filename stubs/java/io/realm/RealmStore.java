// Stand-in for Realm's native storage (Realm ships only as an Android AAR with a native core): the
// objects of one realm file, kept in memory for the life of the process. Managed objects are the
// stored instances themselves, shared by every Realm instance of the file on every thread.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.internal.Row;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One realm file in memory: its tables of objects, its write lock (one write transaction at a
 * time, as in Realm) and the listeners told after each commit.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String fileName;
    long schemaVersion;
    private final Map<String, List<RealmObject>> tables = new ConcurrentHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    /** The Realm instance whose write transaction is open, or null. */
    volatile BaseRealm writer;
    /** Raised by every change and commit; live results evaluate again when it moved. */
    volatile long version;
    private Map<RealmObject, Object[]> rollback;
    private Map<String, List<RealmObject>> rollbackTables;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    final ThreadLocal<Realm> threadRealm = new ThreadLocal<>();

    private RealmStore(String fileName, long schemaVersion) {
        this.fileName = fileName;
        this.schemaVersion = schemaVersion;
    }

    /**
     * The store of a configuration's file, created at the configuration's schema version. A store
     * already open at a lower version is migrated first, or emptied when the configuration says
     * deleteRealmIfMigrationNeeded.
     */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new RealmStore(configuration.getRealmFileName(), configuration.getSchemaVersion());
                STORES.put(store.fileName, store);
                return store;
            }
        }
        long oldVersion = store.schemaVersion;
        long newVersion = configuration.getSchemaVersion();
        if (newVersion < oldVersion) {
            throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.", newVersion, oldVersion));
        }
        if (newVersion > oldVersion) {
            if (configuration.shouldDeleteRealmIfMigrationNeeded()) {
                for (String table : new ArrayList<>(store.tables.keySet())) {
                    for (RealmObject object : store.tables.remove(table)) {
                        ((StoredRow) object.realm$row).valid = false;
                    }
                }
            } else if (configuration.getMigration() != null) {
                DynamicRealm realm = new DynamicRealm(configuration, store);
                realm.beginTransaction();
                try {
                    configuration.getMigration().migrate(realm, oldVersion, newVersion);
                    realm.commitTransaction();
                } catch (RuntimeException e) {
                    realm.cancelTransaction();
                    throw e;
                } finally {
                    realm.close();
                }
            } else {
                throw new IllegalStateException("Migration is required due to schema version change, but no migration is set: " + store.fileName);
            }
            store.schemaVersion = newVersion;
        }
        return store;
    }

    /** The objects of a table, live: it changes as objects are added and deleted. */
    List<RealmObject> table(String name) {
        List<RealmObject> table = tables.get(name);
        if (table == null) {
            tables.putIfAbsent(name, new CopyOnWriteArrayList<RealmObject>());
            table = tables.get(name);
        }
        return table;
    }

    Collection<String> tableNames() {
        return tables.keySet();
    }

    void dropTable(String name) {
        List<RealmObject> table = tables.remove(name);
        if (table != null) {
            delete(new ArrayList<>(table));
        }
    }

    // --- transactions ---

    boolean isInTransaction() {
        return writer != null;
    }

    /** Whether a thread other than this one has a write transaction open. */
    boolean isWritingElsewhere() {
        return writer != null && !writeLock.isHeldByCurrentThread();
    }

    /** Waits for any other write transaction to end, then notes every object's fields for a rollback. */
    void beginTransaction(BaseRealm realm) {
        writeLock.lock();
        writer = realm;
        rollback = new IdentityHashMap<>();
        rollbackTables = new HashMap<>();
        for (Map.Entry<String, List<RealmObject>> table : tables.entrySet()) {
            rollbackTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject object : table.getValue()) {
                rollback.put(object, ModelCopier.readFields(object));
            }
        }
    }

    void commitTransaction() {
        endTransaction();
        for (Observer observer : observers) {
            observer.schedule();
        }
    }

    /** Puts back every object and field as they were when the transaction began. */
    void cancelTransaction() {
        for (Map.Entry<String, List<RealmObject>> table : tables.entrySet()) {
            List<RealmObject> before = rollbackTables.get(table.getKey());
            for (RealmObject object : table.getValue()) {
                if (!rollback.containsKey(object)) {
                    ((StoredRow) object.realm$row).valid = false;
                }
            }
            table.getValue().clear();
            if (before != null) {
                table.getValue().addAll(before);
            }
        }
        for (Map.Entry<RealmObject, Object[]> entry : rollback.entrySet()) {
            ModelCopier.writeFields(entry.getKey(), entry.getValue());
            ((StoredRow) entry.getKey().realm$row).valid = true;
        }
        endTransaction();
    }

    private void endTransaction() {
        rollback = null;
        rollbackTables = null;
        version++;
        writer = null;
        writeLock.unlock();
    }

    /** The instance this thread reads through: its write transaction's, else its open Realm. */
    BaseRealm realmOfThisThread() {
        if (writer != null && writeLock.isHeldByCurrentThread()) {
            return writer;
        }
        Realm realm = threadRealm.get();
        if (realm == null || realm.isClosed()) {
            throw new IllegalStateException("No open Realm instance for " + fileName + " on this thread.");
        }
        return realm;
    }

    void checkIfInTransaction() {
        if (writer == null || !writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // --- objects ---

    void add(String tableName, RealmObject object) {
        table(tableName).add(object);
        version++;
    }

    /**
     * Deletes objects: they leave their tables, turn invalid, and every link to them from a stored
     * object is cleared (a field set to null, a list entry removed), as Realm does.
     */
    void delete(Collection<? extends RealmObject> objects) {
        checkIfInTransaction();
        Map<RealmObject, Boolean> deleted = new IdentityHashMap<>();
        for (RealmObject entry : objects) {
            RealmObject object = entry instanceof DynamicRealmObject ? ((DynamicRealmObject) entry).object : entry;
            StoredRow row = (StoredRow) object.realm$row;
            if (row != null && row.valid) {
                table(row.table).remove(object);
                row.valid = false;
                deleted.put(object, Boolean.TRUE);
            }
        }
        if (deleted.isEmpty()) {
            return;
        }
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                ModelCopier.unlink(object, deleted);
            }
        }
        version++;
    }

    /** The stored object whose primary key field holds the value, or null. */
    RealmObject findByPrimaryKey(String tableName, Field primaryKey, Object value) {
        for (RealmObject object : table(tableName)) {
            if (RealmQuery.valuesEqual(ModelCopier.get(primaryKey, object), value)) {
                return object;
            }
        }
        return null;
    }

    // --- listeners ---

    void addObserver(Observer observer) {
        observers.add(observer);
    }

    void removeObservers(Object owner, Object listener) {
        for (Observer observer : observers) {
            if ((owner == null || observer.ownerKey == owner) && (listener == null || observer.listenerKey == listener)) {
                observers.remove(observer);
            }
        }
    }

    /**
     * A listener with what it watches. It is told on the Looper of the thread that added it, or
     * at once on the committing thread when that thread had no Looper.
     */
    abstract static class Observer {
        final Object ownerKey;
        final Object listenerKey;
        private final Handler handler;
        private boolean scheduled;
        /** Set while a commit made on another thread waits to be told on the listener's thread. */
        volatile boolean pending;

        Observer(Object owner, Object listener) {
            this.ownerKey = owner;
            this.listenerKey = listener;
            Looper looper = Looper.myLooper();
            this.handler = looper != null ? new Handler(looper) : null;
        }

        final void schedule() {
            if (handler == null) {
                deliver();
                return;
            }
            if (!isOnListenerThread()) {
                pending = true;
            }
            synchronized (this) {
                if (scheduled) {
                    return;
                }
                scheduled = true;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Observer.this) {
                        scheduled = false;
                    }
                    deliver();
                }
            });
        }

        /** Whether the calling thread is the one the listener is told on. */
        boolean isOnListenerThread() {
            return handler != null && handler.getLooper() == Looper.myLooper();
        }

        /** Calls the listener when what it watches changed since it was last told. */
        abstract void deliver();
    }

    /** The row of a stored object: valid until the object is deleted. */
    static final class StoredRow implements Row {
        final RealmStore store;
        final String table;
        volatile boolean valid = true;

        StoredRow(RealmStore store, String table) {
            this.store = store;
            this.table = table;
        }

        @Override
        public boolean isValid() {
            return valid;
        }
    }
}
