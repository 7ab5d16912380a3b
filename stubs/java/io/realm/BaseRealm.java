// Stand-in for Realm's io.realm.BaseRealm (Realm ships only as an Android AAR with a native core):
// what Realm and DynamicRealm share, over the in-memory store of their file.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.io.Closeable;
import java.util.List;

/**
 * One open instance of a realm on one thread: its transactions, its listeners, its closing.
 */
abstract class BaseRealm implements Closeable {

    /**
     * Holds, while a mediator creates a managed object on this thread, the realm and row the new
     * object's realm$injectObjectContext binds it to.
     */
    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    final RealmConfiguration configuration;
    final RealmStore store;
    private final RealmSchema schema;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
        this.schema = new RealmSchema(this);
    }

    public String getPath() {
        return configuration.getRealmFileName();
    }

    public RealmSchema getSchema() {
        return schema;
    }

    /** The name of a model class's table: its mediator's name for it. */
    String tableName(Class<? extends RealmModel> clazz) {
        return configuration.getSchemaMediator().getSimpleClassName(clazz);
    }

    /**
     * Opens a write transaction, waiting while another thread has one open on the same file.
     */
    public void beginTransaction() {
        checkIfValid();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        }
        store.beginTransaction(this);
    }

    /** Ends the write transaction; the listeners of the file are then told. */
    public void commitTransaction() {
        checkIfValid();
        checkIfInTransaction();
        store.commitTransaction();
    }

    /** Ends the write transaction, putting back every object as it was when it began. */
    public void cancelTransaction() {
        checkIfValid();
        checkIfInTransaction();
        store.cancelTransaction();
    }

    public boolean isInTransaction() {
        return store.writer == this;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkIfInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes this instance at once; Realm overrides it to count the opens on a thread. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (isInTransaction()) {
            store.cancelTransaction();
        }
        closed = true;
        store.removeObservers(this, null);
    }

    /**
     * The state of BaseRealm.objectContext.
     */
    static final class RealmObjectContext {
        private Row row;

        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.row = row;
        }

        public Row getRow() {
            return row;
        }

        public void clear() {
            row = null;
        }
    }
}
