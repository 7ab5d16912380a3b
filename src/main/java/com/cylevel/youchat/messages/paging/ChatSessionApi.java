/*
 * Declares what a chat screen can do in a session: send text, voice, stickers, a location, contact
 * cards and queued attachments, track which message is being replied to, and read the attachment
 * store and a timestamp.
 */
package com.cylevel.youchat.messages.paging;

import com.cylevel.youchat.chat.attachments.AttachmentRepository;
import com.google.android.gms.location.places.Place;

/**
 * Returned by PagerFactory.create.
 */
public interface ChatSessionApi {

    void sendPendingAttachments();
    void sendPendingAttachments(long lifeTime);
    void sendLocation(Place location);
    void sendSticker(com.rockerhieu.emojicon.emoticon.Emoticon emoticon);
    void setReplyMessageId(String messageId);

    void sendText(String text, long lifeTime);

    String getReplyMessageId();

    void sendContactCard(String contactJid);

    AttachmentRepository getAttachments();

    void sendVoice(String path);

    long getTimestamp();
}
