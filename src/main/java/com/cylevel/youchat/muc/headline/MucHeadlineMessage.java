package com.cylevel.youchat.muc.headline;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;

import java.util.Date;
import java.util.UUID;

/**
 * A group headline (created, member added or removed, group call ended ...): the content is the
 * headline extension the server sent.
 */
public class MucHeadlineMessage extends ChatMessage<MucHeadlineExtension> {
    public MucHeadlineMessage(UUID id, String threadId, Date date, String sender,
                              String recipient, MucHeadlineExtension extension) {
        super(id, threadId, date, sender, recipient, extension);
    }

    public MucHeadlineExtension getExtension() {
        return getContent();
    }

    /**
     * The copy shares the same extension. Status and archive fields are carried over.
     */
    @Override
    public MucHeadlineMessage copy() {
        MucHeadlineMessage dup = new MucHeadlineMessage(getId(), getThreadId(), getDate(),
                getSender(), getRecipient(), getContent());
        dup.setStatus(getStatus());
        dup.setArchiveId(getArchiveId());
        dup.setArchiveNumber(getArchiveNumber());
        return dup;
    }

    @Override
    public String describe(Context context) {
        return context.getString(getContent().getEvent().getMessageResourceId());
    }

    @Override
    public <T extends ForwardItem> void apply(T item) {
        Log.w(TAG, "Unsupported operation for this class");
    }
}
