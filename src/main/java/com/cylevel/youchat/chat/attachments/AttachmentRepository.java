/*
 * Contract for a per-chat attachment list: add, remove and clear change it, getItems and hasItems
 * read it, and an RxJava PublishSubject lets callers observe it.
 */
package com.cylevel.youchat.chat.attachments;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

public interface AttachmentRepository {

    PublishSubject<AttachmentEvent> getSubject();

    List<AttachmentItem> getItems();

    void add(AttachmentItem item);

    void clear();

    boolean hasItems();

    void remove(int id);

    void start();

}
