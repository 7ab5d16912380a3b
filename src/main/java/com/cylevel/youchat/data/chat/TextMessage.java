/*
 * A plain text chat message whose notification text is the message body itself. Its copy keeps id,
 * thread, date, participants, body and archive id and number, but not the status; apply only logs
 * a warning.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

public class TextMessage extends ChatMessage<String> {
    public TextMessage(UUID id, String threadId, Date date, String sender, String recipient, String content) {
        super(id, threadId, date, sender, recipient, content);
    }

    @Override
    public ChatMessage<String> copy() {
        ChatMessage<String> dup = new TextMessage(
                getId(),
                getThreadId(),
                getDate(),
                getSender(),
                getRecipient(),
                getContent()
        );
        dup.setArchiveId(getArchiveId());
        dup.setArchiveNumber(getArchiveNumber());
        return dup;
    }

    @Override
    public String describe(Context context) {
        // Returns the content as is, so a null body gives a null description.
        return getContent();
    }

    @Override
    public <T extends ForwardItem> void apply(T item) {
        Log.w(TAG, "Unsupported operation for this message type");
    }
}
