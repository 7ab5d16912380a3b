/*
 * Binds the parts that every chat message row shares onto a MessageViewHolder: the send time,
 * whether the sender is shown, the delivery-status icon and error button, the avatar's click
 * handling and image, the subtitle, the scheduled-deletion caption and the reply layout. Each step
 * checks its widget for null first, because the inflated layouts differ in which of these views
 * they contain. bind runs the steps in a fixed order, with setStatus and then setCaption near the
 * end. Subclasses supply getContentView and fill their own type-specific content.
 */
package com.cylevel.youchat.chat.messages;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.BitmapRequestBuilder;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.realmthread.RealmThreads;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public abstract class BaseMessageBinder<MessageType extends ChatMessage> implements MessageCallback<MessageType> {
    /**
     * Short-style time format for the default locale. It is built once when the class loads and
     * shared by every binder, and both bind and setCaption format dates through it.
     */
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * The row's views. Any of its widget fields can be null when the inflated layout lacks that
     * view, which is why each method checks before touching one.
     */
    MessageViewHolder viewHolder;
    /**
     * Task that a subclass posts to the chat thread. cancelTask removes it from that thread and
     * does nothing while the field is null.
     */
    Runnable scheduledTask;

    protected BaseMessageBinder(MessageViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public abstract View getContentView();

    private String formatTime(Date date) {
        return timeFormat.format(date);
    }

    public void cancelTask() {
        if (scheduledTask == null) {
            return;
        }
        RealmThreads.getChatThread().cancel(scheduledTask);
    }

    @Override
    public void setStatus(int status) {
        if (viewHolder.messageStatus != null) {
            // Statuses 0 and 1 share the pending icon, and 2, 3 and 4 each get their own icon. Any
            // other value apart from 1000 leaves the icon untouched, so on a reused row the
            // previous message's icon stays.
            switch (status) {
                case 0:
                case 1:
                    viewHolder.messageStatus.setImageResource(R.drawable.message_status_pending);
                    viewHolder.messageStatus.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    viewHolder.messageStatus.setImageResource(R.drawable.message_status_delivered);
                    viewHolder.messageStatus.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    viewHolder.messageStatus.setImageResource(R.drawable.message_status_received);
                    viewHolder.messageStatus.setVisibility(View.VISIBLE);
                    break;

                case 4:
                    viewHolder.messageStatus.setImageResource(R.drawable.message_status_did_seen);
                    viewHolder.messageStatus.setVisibility(View.VISIBLE);
                    break;

                // 1000 is the failed state, shown through the error button instead
                case 1000:
                    viewHolder.messageStatus.setVisibility(View.GONE);
                    break;
            }
        }

        // This is reset on every call, whatever branch the switch above took. The button is
        // visible only for 1000, so status 4, for example, hides it.
        if (viewHolder.errorButton != null) {
            if(status == 1000) {
                viewHolder.errorButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.errorButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only in edit mode does a click flip the row's checked state: an activated row becomes
     * unchecked and the other way round. Without edit mode nothing happens here.
     */
    public void onItemClicked(Fragment fragment, ChatMessage message, boolean editClicked) {
        if (editClicked) {
            viewHolder.setChecked(!viewHolder.isItemActivated());
        }
    }

    /**
     * Sets the time text, the sender views, the status, the avatar click and the deletion caption,
     * in that order. Type-specific content is left to subclasses.
     */
    public void bind(final MessageType message, boolean showSender) {
        final String time = timeFormat.format(message.getDate());
        if (viewHolder.timeTextView != null) {
            viewHolder.timeTextView.setText(time);
        }

        // When the sender is hidden, the avatar and backAddView become INVISIBLE, so they keep
        // their space in the layout. The username becomes GONE and gives up its space.
        if (showSender) {
            if (viewHolder.backAddView != null) viewHolder.backAddView.setVisibility(View.VISIBLE);
            if (viewHolder.avatar != null) viewHolder.avatar.setVisibility(View.VISIBLE);
            if (viewHolder.username != null) viewHolder.username.setVisibility(View.VISIBLE);
        } else {
            if (viewHolder.backAddView != null) viewHolder.backAddView.setVisibility(View.INVISIBLE);
            if (viewHolder.avatar != null) viewHolder.avatar.setVisibility(View.INVISIBLE);
            if (viewHolder.username != null) viewHolder.username.setVisibility(View.GONE);
        }

        setStatus(message.getStatus());

        // The listener is replaced on each bind, so on a reused holder it captures the message
        // shown now rather than the one bound before.
        if (viewHolder.avatar != null) {
                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean fromChat = v.getContext() instanceof MainChatActivity;

                        Context context = v.getContext();
                        // Inside MainChatActivity the sender goes to the shared MainMenuViewModel;
                        // elsewhere ProfileViewActivity.start is called.
                        if(fromChat) {
                            ViewModelProviders.of((MainChatActivity)context).get(MainMenuViewModel.class).setNickname(message.getSender());
                        } else {
                            ProfileViewActivity.start(context, message.getSender(), true);
                        }

                    }
                });

        }

        // The string form of the message id is the key looked up in the delete scheduler.
        setCaption(message.getId().toString());
    }

    /**
     * A null file or one that does not exist gets the placeholder drawable. Otherwise Glide loads
     * the file as a bitmap with no animation.
     */
    public void loadAvatar(File avatarFile) {
        if (viewHolder.avatar == null) {
            return;
        }

        if (avatarFile != null && avatarFile.exists()) {
            BitmapRequestBuilder requestBuilder = com.bumptech.glide.Glide.with(viewHolder.itemView.getContext())
                    .load(avatarFile)
                    .asBitmap();

            requestBuilder.dontAnimate();
            // The signature adds the file's modification time to Glide's cache key. A replaced
            // avatar at the same path therefore loads again instead of coming from the cache.
            requestBuilder.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", avatarFile.lastModified(), 1));
            requestBuilder.into(viewHolder.avatar);
        } else {
            viewHolder.avatar.setImageResource(R.drawable.ic_contact_placeholder_avatar);
        }
    }

    public void setSubtitle(String text) {
        if (viewHolder.username != null) {
            viewHolder.username.setText(text);
        }
    }

    @Override
    public void setCaption(String messageUid) {
        if (viewHolder.deleteAtTextView == null) {
            return;
        }

        // A null snapshot means nothing is scheduled for this uid, so the caption is hidden.
        // Otherwise the snapshot's timestamp is formatted as a short time and inserted into the
        // message_delete_time_at string.
        MessageSnapshot snapshot = ServiceHolder.getDeleteScheduler().findScheduled(messageUid);
        if (snapshot == null) {
            viewHolder.deleteAtTextView.setVisibility(View.GONE);
        } else {
            String dateString = formatTime(snapshot.getTimestamp());
            viewHolder.deleteAtTextView.setText(viewHolder.deleteAtTextView.getContext().getString(R.string.message_delete_time_at, dateString));
            viewHolder.deleteAtTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Layouts without a reply layout are left alone. For the others the reply layout is hidden.
     */
    public void hideActions() {
        if (viewHolder.replyLayout == null) {
            return;
        }

        viewHolder.replyLayout.setVisibility(View.GONE);
    }
}
