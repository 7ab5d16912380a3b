/*
 * Keeps a chat's pending attachments in an in-memory list and announces changes on an RxJava
 * PublishSubject. add ignores an item whose id is already present. remove and clear drop items and
 * delete the files of edited ones. clear emits a cleared event, and start replays the current
 * items to subscribers. A PublishSubject delivers only events sent after subscription, so
 * observers must subscribe before calling start or clear.
 */
package com.cylevel.youchat.chat.attachments;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttachmentRepositoryImpl implements AttachmentRepository {

    private ArrayList<AttachmentItem> items;
    private PublishSubject<AttachmentEvent> subject;
    private String chatId;

    AttachmentRepositoryImpl(String chatId) {
        this.items = new ArrayList<>();
        this.chatId = chatId;
        initSubject();
    }

    private void initSubject() {
        subject = PublishSubject.create();
    }

    @Override
    public List<AttachmentItem> getItems() {
        // Returns a copy, so callers cannot change the internal list, and events built in start
        // get a snapshot that later edits do not affect.
        return new ArrayList<>(items);
    }

    @Override
    public void add(AttachmentItem attachment) {
        // Linear scan by id: adding an item whose id matches an existing one is a silent no-op,
        // and the first item is kept.
        for (AttachmentItem item : items) {
            if (item.getId() == attachment.getId()) {
                return;
            }
        }

        items.add(attachment);
    }

    @Override
    public void clear() {
        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove would cause during iteration.
        Iterator<AttachmentItem> di = items.iterator();
        while (di.hasNext()) {
            AttachmentItem attachment = di.next();
            if (attachment.isEdited()) {
                File f = new File(attachment.getPath());
                if (f.exists()) {
                    f.delete();
                }
            }
            di.remove();
        }
        // Sent even when the list was already empty, so subscribers always see a cleared event
        // after clear.
        subject.onNext(AttachmentEvent.cleared());
    }

    @Override
    public boolean hasItems() {
        return items.size() > 0;
    }

    @Override
    public PublishSubject<AttachmentEvent> getSubject() {
        return subject;
    }

    public String getChatId() {
        return chatId;
    }

    @Override
    public void remove(int id) {
        // Drops every item with the given id and deletes the files of edited ones; unlike clear,
        // it emits no event.
        Iterator<AttachmentItem> di = items.iterator();
        while (di.hasNext()) {
            AttachmentItem attachment = di.next();
            if (attachment.getId() == id) {
                if (attachment.isEdited()) {
                    File f = new File(attachment.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
                di.remove();
            }
        }
    }

    @Override
    public void start() {
        // An empty list emits nothing, so subscribers get no withItems event carrying zero items.
        if (items.size() > 0) {
            subject.onNext(AttachmentEvent.withItems(getItems()));
        }
    }
}
