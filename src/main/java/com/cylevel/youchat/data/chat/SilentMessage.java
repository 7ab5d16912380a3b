/*
 * A chat message carrying a GeoPoint that produces no notification text. Its copy shares the same
 * GeoPoint object and carries neither status nor archive id and number, and apply only logs a
 * warning.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.api.model.message.payload.GeoPoint;
import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

public class SilentMessage extends ChatMessage<GeoPoint> {
  public SilentMessage(UUID id, String threadId, Date date, String sender,
      String recipient, GeoPoint point) {
    super(id, threadId, date, sender, recipient, point);
  }

  @Override public SilentMessage copy() {
    return new SilentMessage(
        getId(),
        getThreadId(),
        getDate(),
        getSender(),
        getRecipient(),
        getContent());
  }

  @Override public String describe(Context context) {
    return "";
  }

  @Override public <T extends ForwardItem> void apply(T item) {
    Log.w(TAG, "Unsupported operation for this class");
  }
}
