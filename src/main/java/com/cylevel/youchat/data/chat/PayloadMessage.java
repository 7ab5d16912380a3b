package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.api.xmpp.packet.extensions.PayloadData;
import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

/**
 * Message carrying an id and value pair (type code 100 in the store). It has no text of its own.
 */
public class PayloadMessage extends ChatMessage<PayloadData> {
  public PayloadMessage(UUID id, String threadId, Date date, String sender,
      String recipient, PayloadData payload) {
    super(id, threadId, date, sender, recipient, payload);
  }

  /**
   * The copy shares the same payload object. Status and archive fields are carried over.
   */
  @Override public PayloadMessage copy() {
    PayloadMessage dup = new PayloadMessage(
        getId(),
        getThreadId(),
        getDate(),
        getSender(),
        getRecipient(),
        getContent()
    );
    dup.setStatus(getStatus());
    dup.setArchiveId(getArchiveId());
    dup.setArchiveNumber(getArchiveNumber());
    return dup;
  }

  @Override public String describe(Context context) {
    // Payload messages contribute no notification text.
    return "";
  }

  @Override public <T extends ForwardItem> void apply(T item) {
    Log.w(TAG, "Unsupported operation for this class");
  }
}
