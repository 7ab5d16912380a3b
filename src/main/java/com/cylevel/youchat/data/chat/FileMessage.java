/*
 * A chat message whose content is a FileAttachment. setId and setThreadId also write the id into
 * the attachment's remote id and the thread id into its thumbnail field, keeping both in step with
 * the message; apply takes over the upload result from a FileForwardItem.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.forward.FileForwardItem;
import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

public class FileMessage extends ChatMessage<FileAttachment> {
  public FileMessage(UUID id, String threadId, Date date, String sender, String recipient,
      FileAttachment content) {
    super(id, threadId, date, sender, recipient, content);
  }

  public FileAttachment getAttachment() {
    return getContent();
  }

  @Override public ChatMessage<FileAttachment> copy() {
    // The message keeps its id but the attachment is copied under a fresh random id, so the two
    // messages do not share an attachment object.
    FileAttachment dup = getContent().withId(UUID.randomUUID().toString());
    ChatMessage<FileAttachment> copy = new FileMessage(
        getId(),
        getThreadId(),
        getDate(),
        getSender(),
        getRecipient(),
        dup);
    copy.setStatus(getStatus());
    copy.setArchiveId(getArchiveId());
    copy.setArchiveNumber(getArchiveNumber());
    return copy;
  }

  @Override public String describe(Context context) {
    return context.getString(R.string.chat_message_notification_send_a_file);
  }

  @Override public <T extends ForwardItem> void apply(T item) {
    // The cast throws ClassCastException for any other ForwardItem type.
    FileForwardItem forwardItem = (FileForwardItem) item;
    FileAttachment file = getContent();
    file.setCaption(forwardItem.getUrl());
    file.setHash(forwardItem.getToken());
    file.setSize(forwardItem.getSize());
    file.setMimeType(forwardItem.getMimeType());
  }

  @Override public void setId(UUID id) {
    super.setId(id);
    getContent().setRemoteId(id.toString());
  }

  @Override public void setThreadId(String threadId) {
    super.setThreadId(threadId);
    getContent().setThumbnail(threadId);
  }
}
