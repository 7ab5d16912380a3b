/*
 * Holds an int key, an optional conversation record and an int kind. The shorter constructors
 * leave record null and kind at 0.
 */
package com.cylevel.youchat.roster.task;

import com.cylevel.youchat.chats.list.ConversationItem;

public class ChatTarget {
    private int key;
    private ConversationItem record;
    private int kind;

    public ChatTarget(int key) {
        this.key = key;
        record = null;
    }

    public ChatTarget(int key, ConversationItem record) {
        this.key = key;
        this.record = record;
    }

    public ChatTarget(int key, ConversationItem record,
                         int kind) {
        this.key = key;
        this.record = record;
        this.kind = kind;
    }

    public int getKey() {
        return key;
    }

    public ConversationItem getRecord() {
        return record;
    }

    public int getKind() {
        return kind;
    }
}
