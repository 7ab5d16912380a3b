// Stand-in for Realm's io.realm.Realm (Realm ships only as an Android AAR with a native core). Data
// lives in memory, one store per configuration file name, shared by all threads of the process.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.internal.RealmObjectProxy;
import io.realm.internal.async.RealmThreadPoolExecutor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A realm opened on one thread: its typed queries, copies in and out, transactions and listeners.
 * getInstance hands a thread the same instance for the same file, counting the opens; close
 * releases one.
 */
public class Realm extends BaseRealm {

    private static final RealmThreadPoolExecutor asyncTaskExecutor = RealmThreadPoolExecutor.newDefaultExecutor();

    private int openCount;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        super(configuration, store);
    }

    /** Realm's setup before first use; the in-memory Realm needs none beyond a context. */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
    }

    /** This thread's instance of the configuration's realm; each call must be matched by a close. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.open(configuration);
        Realm realm = store.threadRealm.get();
        if (realm == null || realm.isClosed()) {
            realm = new Realm(configuration, store);
            store.threadRealm.set(realm);
        }
        realm.openCount++;
        return realm;
    }

    /** Releases one open of this thread's instance; the last one closes it. */
    @Override
    public void close() {
        if (isClosed()) {
            return;
        }
        if (--openCount > 0) {
            return;
        }
        super.close();
        if (store.threadRealm.get() == this) {
            store.threadRealm.remove();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return RealmQuery.createQuery(this, clazz);
    }

    /** Stores a copy of an unmanaged object (and of the objects it links to) and returns it. */
    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        checkNotNullObject(object);
        return copyOrUpdate(object, false, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects, ImportFlag... flags) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copyToRealm(object, flags));
        }
        return managed;
    }

    /**
     * Stores a copy of an object, or overwrites the stored object that has the same primary key.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        checkNotNullObject(object);
        return copyOrUpdate(object, true, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects, ImportFlag... flags) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copyToRealmOrUpdate(object, flags));
        }
        return managed;
    }

    /** Copies an object into the realm through the realm's mediator. */
    <E extends RealmModel> E copyOrUpdate(E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        checkIfValid();
        checkIfInTransaction();
        return configuration.getSchemaMediator().copyOrUpdate(this, object, update, cache, EnumSet.noneOf(ImportFlag.class));
    }

    private void checkNotNullObject(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    /** An unmanaged copy of a managed object and everything it links to. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return copyFromRealm(realmObject, Integer.MAX_VALUE);
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject, int maxDepth) {
        checkValidObjectForDetach(realmObject, maxDepth);
        return configuration.getSchemaMediator().createDetachedCopy(realmObject, maxDepth,
                new IdentityHashMap<RealmModel, RealmObjectProxy.CacheData<RealmModel>>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        return copyFromRealm(realmObjects, Integer.MAX_VALUE);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects, int maxDepth) {
        if (realmObjects == null) {
            return new ArrayList<>(0);
        }
        List<E> copies = new ArrayList<>();
        Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache = new IdentityHashMap<>();
        for (E object : realmObjects) {
            checkValidObjectForDetach(object, maxDepth);
            copies.add(configuration.getSchemaMediator().createDetachedCopy(object, maxDepth, cache));
        }
        return copies;
    }

    private void checkValidObjectForDetach(RealmModel realmObject, int maxDepth) {
        checkIfValid();
        if (maxDepth < 0) {
            throw new IllegalArgumentException("maxDepth must be > 0. It was: " + maxDepth);
        }
        if (realmObject == null || !RealmObject.isManaged(realmObject) || !RealmObject.isValid(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    /** Deletes every object of a class. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        checkIfInTransaction();
        store.delete(new ArrayList<>(store.table(tableName(clazz))));
    }

    /**
     * Runs the transaction in a write transaction and commits it; when it throws, the transaction
     * is cancelled and the exception goes on to the caller.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        return executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction on Realm's thread pool in an instance of its own; the callbacks come
     * on this thread's Looper (on the pool thread when this thread has none), unless this instance
     * was closed meanwhile. Without onError a failure is thrown where onError would have been
     * called.
     */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
            final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        final Handler callbackHandler = looper != null ? new Handler(looper) : null;
        final RealmConfiguration realmConfiguration = configuration;
        final boolean[] cancelled = new boolean[1];
        final Future<?> future = asyncTaskExecutor.submitTransaction(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Realm realm = Realm.getInstance(realmConfiguration);
                try {
                    realm.beginTransaction();
                    transaction.execute(realm);
                    if (cancelled[0]) {
                        realm.cancelTransaction();
                        return;
                    }
                    realm.commitTransaction();
                } catch (Throwable e) {
                    failure = e;
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                } finally {
                    realm.close();
                }
                final Throwable error = failure;
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled[0] || isClosed()) {
                            return;
                        }
                        if (error == null) {
                            if (onSuccess != null) {
                                onSuccess.onSuccess();
                            }
                        } else if (onError != null) {
                            onError.onError(error);
                        } else {
                            throw new IllegalStateException("Async transaction failed", error);
                        }
                    }
                };
                if (callbackHandler != null) {
                    callbackHandler.post(callback);
                } else {
                    callback.run();
                }
            }
        });
        return new RealmAsyncTask() {
            @Override
            public void cancel() {
                cancelled[0] = true;
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return cancelled[0];
            }
        };
    }

    /** Tells the listener after every commit to this realm's file. */
    public void addChangeListener(final RealmChangeListener<Realm> listener) {
        checkIfValid();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        store.addObserver(new RealmStore.Observer(this, listener) {
            @Override
            void deliver() {
                if (!isClosed()) {
                    listener.onChange(Realm.this);
                }
            }
        });
    }

    public void removeAllChangeListeners() {
        store.removeObservers(this, null);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        store.removeObservers(this, listener);
    }

    /**
     * The work of executeTransaction.
     */
    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
