package com.cylevel.youchat.messages.paging;

import com.cylevel.youchat.chat.attachments.AttachmentRepository;
import com.google.android.gms.location.places.Place;

/**
 * Returned by PagerFactory.create. The two setEmojiListener overloads take listener types from
 * different packages.
 */
public interface ChatSessionApi {

    void clear();
    void setTimestamp(long timestamp);
    void setEmojiListener(Place emojiListener);
    void setEmojiListener(com.rockerhieu.emojicon.emoticon.Emoticon emojiListener);
    void setMessageId(String messageId);

    void sendText(String messageId, long mLastTimeStamp);

    String getMessageId();

    void setSender(String otherUser);

    AttachmentRepository getAttachments();

    void setText(String text);

    long getTimestamp();
}
