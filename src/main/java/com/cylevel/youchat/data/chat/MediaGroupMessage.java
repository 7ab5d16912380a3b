/*
 * A chat message carrying a list of media items such as images, videos, audio, locations or voice
 * records. describe builds the notification text from the first item's type and the item count,
 * apply swaps in the uploaded URL for the item that matches the forward's origin, and setThreadId
 * writes the thread id into every item's thumbnail field.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.chat.forward.MediaForwardItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MediaGroupMessage extends ChatMessage<List<MediaItem>> {

  public MediaGroupMessage(UUID id, String threadId, Date date, String sender,
      String recipient, List<MediaItem> mediaItems) {
    super(id, threadId, date, sender, recipient, mediaItems);
  }

  public List<MediaItem> getItems() {
    return getContent();
  }

  @Override public MediaGroupMessage copy() {
    // Each item is copied, so changes to the copy's items do not reach this message.
    ArrayList<MediaItem> copyList = new ArrayList<>(getContent().size());
    for (MediaItem item : getContent()) {
      MediaItem dup = item.copy();
      dup.setId(item.getId());
      copyList.add(dup);
    }

    MediaGroupMessage dup = new MediaGroupMessage(getId(), getThreadId(),
        getDate(), getSender(), getRecipient(), copyList);
    dup.setStatus(getStatus());
    dup.setArchiveId(getArchiveId());
    dup.setArchiveNumber(getArchiveNumber());

    return dup;
  }

  @Override public String describe(Context context) {
    int count = getContent().size();

    // The first item decides the wording, so the list must not be empty; get(0) throws
    // IndexOutOfBoundsException otherwise. Three images give the plural image text with 3, one
    // image the singular text; location and voice ignore the count, and unknown types give an
    // empty string.
    switch (getContent().get(0).getType()) {
      case MediaItem.TYPE_IMAGE:
        if (count > 1) {
          return context.getString(R.string.chat_message_notification_sent_more_images, count);
        }
        return context.getString(R.string.chat_message_notification_sent_an_image);
      case MediaItem.TYPE_VIDEO:
        if (count > 1) {
          return context.getString(R.string.chat_message_notification_sent_more_videos, count);
        }
        return context.getString(R.string.chat_message_notification_sent_a_video);
      case MediaItem.TYPE_AUDIO:
        if (count > 1) {
          return context.getString(R.string.chat_message_notification_sent_more_audios, count);
        }
        return context.getString(R.string.chat_message_notification_sent_an_audio);
      case MediaItem.TYPE_LOCATION:
        return context.getString(R.string.chat_message_notification_sent_a_location);
      case MediaItem.TYPE_VOICE:
        return context.getString(R.string.chat_message_notification_sent_a_voice_record);
      default:
        return "";
    }
  }

  @Override public <T extends ForwardItem> void apply(T item) {
    MediaForwardItem mediaItem = (MediaForwardItem) item;
    for (MediaItem content : getContent()) {
      // Only the first item whose url equals the origin is updated; an item with a null url throws
      // NullPointerException here.
      if (content.getUrl().equals(mediaItem.getOrigin())) {
        content.setUrl(mediaItem.getUrl());
        break;
      }
    }
  }

  @Override public void setThreadId(String threadId) {
    super.setThreadId(threadId);
    for (MediaItem item : getContent()) {
      item.setThumbnail(threadId);
    }
  }
}
