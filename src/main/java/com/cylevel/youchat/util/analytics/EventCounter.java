/*
 * Keeps a stored tally for each category and type pair in a Realm, and calls its listener each
 * time the tally reaches the threshold. Participant rows serve as storage: id holds the type, nick
 * the category and the timestamp value the running count.
 */
package com.cylevel.youchat.util.analytics;

import com.cylevel.youchat.message.Participant;
import com.cylevel.youchat.realm.util.RealmUtil;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * this class serves for counting logged events and triggering a callback on the listener after the count threshold is reached
 */
public class EventCounter {
    /**
     * All Realm work happens on this one thread, which matters because a Realm instance may only
     * be used on the thread that opened it.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private CountListener listener;
    private Realm realm;

    private int threshold;

    public EventCounter(int threshold, CountListener listener) {
        this.threshold = threshold;
        this.listener = listener;
    }

    public void increment(final String category, final String type) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Opened lazily on the worker thread for that reason.
                if(realm == null)
                    realm = RealmUtil.getAppEventsRealm();

                RealmQuery<Participant> query = realm.where(Participant.class);
                query.equalTo("id", type);
                query.equalTo("nick", category);

                Participant participant = query.findFirst();

                if (participant == null) {
                    participant = new Participant();
                    participant.setTimestampValue(0);
                    participant.setIdValue(type);
                    participant.setNickValue(category);

                    realm.beginTransaction();
                    participant = realm.copyToRealm(participant);
                    realm.commitTransaction();
                }

                // With threshold 20 and a stored 19, count becomes 20, the listener fires and 0 is
                // stored; below the threshold the incremented value is stored as it is.
                long count = participant.getTimestampValue() + 1;
                if (count >= threshold) {
                    listener.onCountReached(participant.getNickValue(), participant.getIdValue());
                    count -= threshold;
                    realm.beginTransaction();
                } else {
                    realm.beginTransaction();
                }
                participant.setTimestampValue(count);
                realm.commitTransaction();
            }
        });
    }

    public interface CountListener {
        void onCountReached(String category, String messageType);
    }
}
