package com.cylevel.youchat.deletion.scheduler;

import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.message.Message2;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.selfdelete.domain.worker.DeleteRequestMapper;
import com.cylevel.youchat.selfdelete.domain.worker.DeleteWorkEnqueuer;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The schedule of self-deleting messages. Each scheduled message is one Message2 row in the
 * self-delete realm (message id, chat id and delete date, as a MessageSnapshot holds them), and one
 * WorkManager job that deletes the message when its date comes (SelfDeleteWorker).
 */
public class DeleteScheduler {

    /**
     * Told about a snapshot once it is scheduled.
     */
    public interface SnapshotCallback {
        void onSnapshot(MessageSnapshot snapshot);
    }

    private final DeleteRequestMapper requestMapper;
    private final DeleteWorkEnqueuer workEnqueuer;

    DeleteScheduler(DeleteRequestMapper requestMapper, DeleteWorkEnqueuer workEnqueuer) {
        this.requestMapper = requestMapper;
        this.workEnqueuer = workEnqueuer;
    }

    /**
     * Stores the snapshot, replacing an earlier one of the same message, and enqueues its job. A
     * null snapshot (a message that doesn't delete itself) is ignored. The callback may be null.
     */
    public void schedule(final MessageSnapshot snapshot, SnapshotCallback callback) {
        if (snapshot == null) {
            return;
        }
        Realm realm = RealmUtil.getSelfDeleteMessagesRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    r.where(Message2.class).equalTo("body", snapshot.getMessageId()).findAll().deleteAllFromRealm();
                    r.copyToRealm(Message2.fromDto(snapshot));
                }
            });
        } finally {
            realm.close();
        }
        workEnqueuer.enqueue(requestMapper.toRequest(snapshot));
        if (callback != null) {
            callback.onSnapshot(snapshot);
        }
    }

    /**
     * Enqueues the job of every stored snapshot again, after a restart or a new login. Overdue ones
     * run at once.
     */
    public void execute() {
        for (MessageSnapshot snapshot : load(null)) {
            workEnqueuer.enqueue(requestMapper.toRequest(snapshot));
        }
    }

    /**
     * When a chat opens, the messages of that chat whose delete date has passed are deleted at once.
     */
    public void prepare(String chatId) {
        Date now = new Date();
        for (MessageSnapshot snapshot : load(chatId)) {
            if (!snapshot.getTimestamp().after(now)) {
                workEnqueuer.enqueue(requestMapper.toRequest(snapshot));
            }
        }
    }

    /**
     * The scheduled deletion of a message, or null when it has none.
     */
    public MessageSnapshot findScheduled(String messageId) {
        Realm realm = RealmUtil.getSelfDeleteMessagesRealm();
        try {
            Message2 record = realm.where(Message2.class).equalTo("body", messageId).findFirst();
            return record == null ? null : MessageSnapshot.fromRecord(record);
        } finally {
            realm.close();
        }
    }

    /**
     * Drops the schedule of a message that is gone. A job already enqueued for it finds nothing to
     * delete.
     */
    public void cancel(final String messageId) {
        Realm realm = RealmUtil.getSelfDeleteMessagesRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    r.where(Message2.class).equalTo("body", messageId).findAll().deleteAllFromRealm();
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * The stored snapshots, of one chat or (chatId null) of all chats.
     */
    private List<MessageSnapshot> load(String chatId) {
        Realm realm = RealmUtil.getSelfDeleteMessagesRealm();
        try {
            RealmResults<Message2> records = chatId == null
                    ? realm.where(Message2.class).findAll()
                    : realm.where(Message2.class).equalTo("sender", chatId).findAll();
            List<MessageSnapshot> snapshots = new ArrayList<>(records.size());
            for (Message2 record : records) {
                snapshots.add(MessageSnapshot.fromRecord(record));
            }
            return snapshots;
        } finally {
            realm.close();
        }
    }
}
