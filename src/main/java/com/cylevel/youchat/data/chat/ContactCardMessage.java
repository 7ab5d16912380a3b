package com.cylevel.youchat.data.chat;

import android.content.Context;
import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

public class ContactCardMessage extends ChatMessage<ContactInfo> {

  public ContactCardMessage(UUID id, String threadId, Date date, String sender,
      String recipient, ContactInfo contactInfo) {
    super(id, threadId, date, sender, recipient, contactInfo);
  }

  public ContactInfo getContact() {
    return getContent();
  }

  /**
   * The copy gets its own ContactInfo, so later changes to the copy's card do not reach this
   * message. When org.jxmpp.util.XmppStringUtils.isBareJid accepts the jid, the copy stores XmppStringUtils.parseLocalpart of it; otherwise the
   * jid is kept as is.
   */
  @Override public ContactCardMessage copy() {
    String jid = getContent().getJid();
    ContactCardMessage dup = new ContactCardMessage(
        getId(),
        getThreadId(),
        getDate(),
        getSender(),
        getRecipient(),
        new ContactInfo((org.jxmpp.util.XmppStringUtils.isBareJid(jid) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(jid) : jid),
            getContent().getName())
    );

    // Status and archive fields are carried over so the copy is in the same delivery and archive
    // state.
    dup.setStatus(getStatus());
    dup.setArchiveId(getArchiveId());
    dup.setArchiveNumber(getArchiveNumber());
    return dup;
  }

  @Override public String describe(Context context) {
    return context.getString(R.string.chat_message_notification_sent_a_contact_card);
  }

  /**
   * Forward items never change a contact card; this only logs a warning.
   */
  @Override public <T extends ForwardItem> void apply(T item) {
    Log.w("CONT_MSG", "Unsupported operation for this class");
  }
}
