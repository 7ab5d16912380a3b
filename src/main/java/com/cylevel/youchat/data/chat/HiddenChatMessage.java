/*
 * A chat message without content that is marked hidden on creation. Its copy carries the archive
 * id and number but not the status, its description is empty, and apply only logs a warning.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

public class HiddenChatMessage extends ChatMessage<Void> {
    public HiddenChatMessage(UUID id, String threadId, Date date, String sender, String recipient, Void content) {
        super(id, threadId, date, sender, recipient, content);
        // Sets the inherited hidden flag after the base constructor has run, so every instance,
        // copies included, is hidden.
        this.hidden = true;
    }

    @Override
    public ChatMessage copy() {
        ChatMessage dup = new HiddenChatMessage(
            getId(),
            getThreadId(),
            getDate(),
            getSender(),
            getRecipient(),
            null
        );
        dup.setArchiveId(getArchiveId());
        dup.setArchiveNumber(getArchiveNumber());
        return dup;
    }

    @Override
    public String describe(Context context) {
        return "";
    }

    @Override
    public <T extends ForwardItem> void apply(T item) {
        Log.w(TAG, "Unsupported operation for this class");
    }
}
