/*
 * Binds a headline row that shows a text message's content and turns a tap on it into queued
 * contact and presence jobs for the message's recipient. Each tap queues a contact-set item and a
 * subscribe presence on the message worker and shows a toast. It then asks the sync manager for a
 * subscription from the recipient: if one exists it queues a subscribed presence followed by
 * another contact-set item, otherwise only the contact-set item.
 */
package com.cylevel.youchat.chat.messages;

import android.view.View;
import android.widget.Toast;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.data.chat.TextMessage;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;

import org.jivesoftware.smack.packet.Presence;

public class FriendRequestHolder extends BaseMessageBinder<TextMessage> {

  protected FriendRequestHolder(MessageAdapter.HeadlineViewHolder holder) {
    super(holder);
  }

  @Override
  public void bind(final TextMessage message, boolean last) {
    super.bind(message, last);

    // The constructor accepts only a HeadlineViewHolder and passes it to the base class; this cast
    // depends on viewHolder being that object.
    MessageAdapter.HeadlineViewHolder holder = (MessageAdapter.HeadlineViewHolder) viewHolder;

    holder.headlineText.setText(message.getContent());
    // The listener is replaced on every bind, so a recycled row acts on the message it currently
    // shows.
    holder.headlineText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContactSetItem contactSetItem = ContactSetItem.create(message.getRecipient(), null);
        PresenceItem subscribe = PresenceItem.create(message.getRecipient(), Presence.Type.subscribe);
        // The contact entry is queued before the subscribe request, on the same worker.
        WorkerProvider.getMessageWorker().enqueue(contactSetItem);
        WorkerProvider.getMessageWorker().enqueue(subscribe);
        Toast.makeText(viewHolder.itemView.getContext(),
          "Friend request sent", Toast.LENGTH_SHORT).show();

        // A recipient whose own subscription request is pending here also gets a subscribed
        // presence, which approves that request in XMPP.
        if(ServiceLocator.getSyncManager().findSubscription(message.getRecipient()) != null) {
          PresenceItem subscribed = PresenceItem.create(message.getRecipient(), Presence.Type.subscribed);
          ContactSetItem contactSetItem2 = ContactSetItem.create(message.getRecipient(), null);
          // In this branch the approval is queued ahead of the second contact-set item.
          WorkerProvider.getMessageWorker().enqueue(subscribed);
          WorkerProvider.getMessageWorker().enqueue(contactSetItem2);
        }
        else  {
          ContactSetItem contactSetItem2 = ContactSetItem.create(message.getRecipient(), null);
          WorkerProvider.getMessageWorker().enqueue(contactSetItem2);
        }
      }
    });
  }

  @Override
  public View getContentView() {
    // Uses the same cast as bind, so it expects a HeadlineViewHolder.
    MessageAdapter.HeadlineViewHolder holder = (MessageAdapter.HeadlineViewHolder) viewHolder;
    return holder.headlineText;
  }
}
