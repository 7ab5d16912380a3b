/*
 * A chat message whose content is an emoticon sticker, described in notifications by a fixed
 * string resource. Its copy shares the same Emoticon object and carries status, archive id and
 * archive number; apply only logs a warning.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import java.util.Date;
import java.util.UUID;

public class StickerMessage extends ChatMessage<Emoticon> {
  public StickerMessage(UUID id, String threadId, Date date, String sender,
      String recipient, Emoticon content) {
    super(id, threadId, date, sender, recipient, content);
  }

  @Override public StickerMessage copy() {
    StickerMessage dup = new StickerMessage(
        getId(),
        getThreadId(),
        getDate(),
        getSender(),
        getRecipient(),
        getContent()
    );
    // Status and archive fields are set after construction since the constructor takes only the
    // base fields.
    dup.setStatus(getStatus());
    dup.setArchiveId(getArchiveId());
    dup.setArchiveNumber(getArchiveNumber());
    return dup;
  }

  @Override public String describe(Context context) {
    return context.getString(R.string.chat_message_notification_sent_a_sticker);
  }

  @Override public <T extends ForwardItem> void apply(T item) {
    Log.w(TAG, "Unsupported operation for this class");
  }
}
