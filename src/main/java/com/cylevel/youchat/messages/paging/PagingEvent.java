/*
 * Carries one pager change to subscribers. The constructor is private, so events come only from
 * static factories, each of which sets an integer type code and just the fields that kind needs.
 * Fields a factory does not set keep Java defaults, null or zero, and the getters expose them
 * read-only.
 */
package com.cylevel.youchat.messages.paging;

import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.message.ChatMessage;

import java.util.List;

public class PagingEvent {
    /**
     * Codes set by the factories: 0 updated, 1 added, 2 removed, 3 reset, 5 items loaded, 6
     * status, 7 progress, 8 key change.
     */
    private int type;
    private ChatMessage item;
    private List<ChatMessage> items;
    /**
     * Codes 6 and 7 store the message status here, not a list position.
     */
    private int position;
    /**
     * Filled only for codes 6 and 7; MessagePager passes the hash code of the message id.
     */
    private long timestamp;

    /**
     * Set only by ofMessageKey, to the snapshot's message id.
     */
    private String key;

    private PagingEvent() {}


    static PagingEvent ofItemUpdated(ChatMessage item) {
        PagingEvent e = new PagingEvent();
        e.type = 0;
        e.item = item;
        return e;
    }

    static PagingEvent ofItemAdded(ChatMessage item) {
        PagingEvent e = new PagingEvent();
        e.type = 1;
        e.item = item;
        return e;
    }

    static PagingEvent ofItemRemoved(ChatMessage item) {
        PagingEvent e = new PagingEvent();
        e.type = 2;
        e.item = item;
        return e;
    }

    static PagingEvent ofReset() {
        PagingEvent e = new PagingEvent();
        e.type = 3;
        return e;
    }


    static PagingEvent ofTimeRange(long timestamp, int status) {
        PagingEvent e = new PagingEvent();
        e.type = 6;
        e.timestamp = timestamp;
        e.position = status;
        return e;
    }

    /**
     * The only public factory, so code outside this package can create this kind of event.
     */
    public static PagingEvent ofMessageKey(MessageSnapshot keyId) {
        PagingEvent e = new PagingEvent();
        e.type = 8;
        e.key = keyId.getMessageId();
        return e;
    }

    static PagingEvent ofProgress(long timestamp, int status, int height) {
        PagingEvent e = new PagingEvent();
        e.type = 7;
        e.timestamp = timestamp;
        e.position = status;
        return e;
    }

    static PagingEvent ofItemsLoaded(List<ChatMessage> items) {
        PagingEvent e = new PagingEvent();
        e.type = 5;
        // Stored by reference, so later changes to the list show through getItems.
        e.items = items;
        return e;
    }

    // ================= GETTERS =================


    public long getTimestamp() {
        return timestamp;
    }

    public ChatMessage getItem() {
        return item;
    }

    public List<ChatMessage> getItems() {
        return items;
    }

    public String getKey() {
        return key;
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
