/*
 * Stores call history in Realm, keeping each CallRecord as a ScheduleItem: title holds the sid,
 * body the partner, priority the type, repeatCount the features, and the due, start and end dates
 * the three timestamps. Instances come only from create, which builds one on the UI thread. Most
 * operations then post themselves to the UI thread, since Realm instances and their live results
 * are bound to the thread that opened them. ChangeListeners hear of changes both to the call
 * results and to the Session results of the contact Realm. After close, save reports an error and
 * loadAll delivers nothing.
 */
package com.cylevel.youchat.call.history;

import android.util.Log;

import com.cylevel.youchat.message.Session;
import com.cylevel.youchat.schedule.ScheduleItem;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallRepository {
    private static final String TAG = "b";
    private RealmResults<ScheduleItem> callResults;
    private Realm realm;
    private RealmResults<Session> pendingResults;
    private Realm pendingRealm;
    /**
     * True from the moment loadAll schedules a read until that read runs with live results; while
     * it is true, further loadAll calls are dropped along with their callbacks.
     */
    boolean loadScheduled = false;

    /**
     * Set to null by close; both Realm listeners return early on null rather than iterate.
     */
    private List<ChangeListener> listeners = Collections.synchronizedList(new ArrayList<ChangeListener>());

    /**
     * The constructor always gives non-null start and stop times, so both checks pass and the
     * item's start and end dates are copied as stored.
     */
    private CallRecord toCallRecord(ScheduleItem item) {
        CallRecord record = new CallRecord(item.getTitle(), item.getBody(), item.getRepeatCount());
        record.setDate(item.getDueDate());
        record.setType(item.getPriority());
        if (record.getStartTime() != null)
            record.setStartTime(item.getStartDate());
        if (record.getStopTime() != null)
            record.setStopTime(item.getEndDate());
        return record;
    }

    /**
     * Returns an unmanaged object; save copies it into the calls Realm inside a transaction.
     */
    private ScheduleItem toRealmCall(CallRecord record) {
        ScheduleItem item = new ScheduleItem();
        item.setPriority(record.getType());
        item.setDueDate(record.getDate());
        item.setStartDate(record.getStartTime());
        item.setEndDate(record.getStopTime());
        item.setBody(record.getPartner());
        item.setTitle(record.getSid());
        item.setRepeatCount(record.getFeatures());
        return item;
    }

    /**
     * Any change to the Session results goes to every ChangeListener with no details, so listeners
     * must reload. The null check covers a notification that arrives after close.
     */
    private RealmChangeListener pendingListener = new RealmChangeListener<RealmResults<Session>>() {
        @Override
        public void onChange(RealmResults<Session> element) {
            if (listeners == null)
                return;
            for (ChangeListener listener: listeners) {
                listener.onChanged();
            }
        }
    };

    /**
     * Same fan-out for changes to the call results.
     */
    private RealmChangeListener callsListener = new RealmChangeListener<RealmResults<ScheduleItem>>() {
        @Override
        public void onChange(RealmResults<ScheduleItem> element) {
            if (listeners == null)
                return;
            for (ChangeListener listener: listeners) {
                listener.onChanged();
            }
        }
    };

    /**
     * Private and run only from create's UI-thread task, so both Realms and their results belong
     * to that thread. callResults stays live and sorted newest first by dueDate, so each loadAll
     * reads the current rows.
     */
    private CallRepository() {
        realm = RealmUtil.getCallsRealm();
        pendingRealm = RealmUtil.getContactRealm();

        callResults = realm.where(ScheduleItem.class).findAll().sort(new String[] {"dueDate"},
                new Sort[] {Sort.DESCENDING});
        pendingResults = pendingRealm.where(Session.class).findAll();
    }

    /**
     * The repository arrives asynchronously; with a null callback, none is built.
     */
    public static void create(final RepositoryCallback callback) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onReady(new CallRepository());
            }
        });
    }

    /**
     * Guarded by realm, so a second close does nothing. Realm listeners are detached before the
     * results are dropped and the Realms closed.
     */
    public void close() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (realm != null) {
                    listeners = null;
                    callResults.removeChangeListener(callsListener);
                    pendingResults.removeChangeListener(pendingListener);
                    callResults = null;
                    pendingResults = null;
                    realm.close();
                    realm = null;
                    pendingRealm.close();
                    pendingRealm = null;
                }
            }
        });
    }

    /**
     * callback is required, because both paths call it without a null check; it gets exactly one
     * of onError or onSaved.
     */
    public void save(final CallRecord record, final SaveCallback callback) {
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                if (realm == null) {
                    Log.w(TAG, "Repository is destroyed. Unable to add new call");
                    callback.onError("Repository is destroyed. Unable to add new call");
                    return;
                }

                realm.beginTransaction();
                realm.copyToRealm(toRealmCall(record));
                realm.commitTransaction();

                callback.onSaved();
            }
        });
    }

    /**
     * Coalesces requests: the first call schedules a read about 1000 ms later, and any call made
     * meanwhile is dropped with its callback. If close runs first, the task returns before
     * clearing loadScheduled, so later calls do nothing.
     */
    public void loadAll(final ListCallback callback) {
        if ( loadScheduled )
        {
            return;
        }

        loadScheduled = true;
        ThreadUtils.runOnUiThreadDelayed(new Runnable() {
            public void run() {
                if (callResults == null)
                    return;
                loadScheduled = false;
                List<CallRecord> records = new ArrayList<>();
                for (ScheduleItem item: callResults) {
                    records.add(toCallRecord(item));
                }
                if (callback != null)
                    callback.onLoaded(records);
            }
        }, 1000);
    }

    /**
     * Realm listeners are attached only when the list grows from 0 to 1. A listener added twice is
     * held twice and needs two removals.
     */
    public void addListener(ChangeListener listener) {
        if (listener == null)
            return;
        listeners.add(listener);
        if (listeners.size() == 1) {
            callResults.addChangeListener(callsListener);
            pendingResults.addChangeListener(pendingListener);
        }
    }

    /**
     * Deletes every record whose partner equals the argument. The query uses the repository's
     * realm field, the same instance the transaction receives.
     */
    public void deleteByPartner(final String partner) {
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RealmQuery<ScheduleItem> query = CallRepository.this.realm.where(ScheduleItem.class);
                        query.equalTo("body", partner);
                        query.findAll().deleteAllFromRealm();
                    }
                });
            }
        });
    }

    /**
     * save does not enforce unique sids, so duplicates yield whichever row findFirst returns.
     */
    public void findBySid(final String sid, final FindCallback callback) {
        if (callback == null)
            return;
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                RealmQuery<ScheduleItem> query = realm.where(ScheduleItem.class);
                query.equalTo("title", sid);
                ScheduleItem item = query.findFirst();
                if (item == null) {
                    callback.onNotFound();
                    return;
                }

                callback.onFound(toCallRecord(item));
            }
        });
    }

    /**
     * Unlike loadAll, runs without the delay or coalescing, and sorts its own query newest first
     * by dueDate.
     */
    public void loadByPartner(final String partner, final ListCallback callback) {
        if (callback == null)
            return;
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                RealmQuery<ScheduleItem> query = realm.where(ScheduleItem.class);
                query.equalTo("body", partner);
                RealmResults<ScheduleItem> callResults = query.findAll().sort(new String[]{"dueDate"}, new Sort[]{Sort.DESCENDING});
                List<CallRecord> records = new ArrayList<>();
                for (ScheduleItem item : callResults) {
                    records.add(toCallRecord(item));
                }

                callback.onLoaded(records);
            }
        });
    }

    public void removeListener(ChangeListener listener) {
        if (listener == null)
            return;
        listeners.remove(listener);
        if (listeners.size() == 0) {
            callResults.removeChangeListener(callsListener);
            pendingResults.removeChangeListener(pendingListener);
        }
    }

    /**
     * Opens its own calls Realm, so it works without a repository instance.
     * ThreadUtils.checkThread runs first, and the finally closes the Realm even if the query
     * throws.
     */
    public static boolean exists(String sid) {
        ThreadUtils.checkThread();
        Realm realm = RealmUtil.getCallsRealm();
        try {
            RealmQuery<ScheduleItem> query = realm.where(ScheduleItem.class);
            query.equalTo("title", sid);
            return query.findFirst() != null;
        } finally {
            realm.close();
        }
    }

    public interface RepositoryCallback {
        void onReady(CallRepository repository);
    }

    public interface ChangeListener {
        void onChanged();
    }

    public interface SaveCallback {
        void onError(String message);
        void onSaved();
    }

    public interface ListCallback {
        void onLoaded(List<CallRecord> records);
    }

    public interface FindCallback {
        void onNotFound();
        void onFound(CallRecord record);
    }
}
