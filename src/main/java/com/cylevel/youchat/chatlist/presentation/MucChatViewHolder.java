/*
 * Binds a group conversation onto a chat-list row, building on the base ChatViewHolder binding.
 * After the base bind, it sets the title from the item's fallback name and loads the avatar from
 * the cache directory, falling back to a group placeholder. It then registers itself as the row's
 * context-menu listener and puts a call icon on the message text for call-ended or call-missed
 * headline events. Finally it picks the group badge icon from the pinned flag. The context menu
 * extends the base entries with a delete-and-leave action.
 */
package com.cylevel.youchat.chatlist.presentation;

import android.view.ContextMenu;
import android.view.View;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;

import app.storage.CacheDirsHolder;

import java.io.File;

import org.ocpsoft.prettytime.PrettyTime;

public class MucChatViewHolder extends ChatViewHolder {

    MucChatViewHolder(View itemView, PrettyTime prettyTime, int defaultBackground) {
        super(itemView, prettyTime, defaultBackground);
    }

    private void bindContextMenu(View itemView, final ConversationItem item) {
        itemView.setOnCreateContextMenuListener(MucChatViewHolder.this);
    }

    /**
     * Returns true only for a MucHeadlineMessage whose event is GROUP_CALL_ENDED or
     * GROUP_CALL_MISSED; the instanceof check also yields false for a null message.
     */
    private boolean isCallEvent(ChatMessage message) {
        if (!(message instanceof MucHeadlineMessage)){
            return false;
        }
        MucHeadlineMessage mucHeadlineMessage = (MucHeadlineMessage)message;
        MucHeadlineExtension.Event event = mucHeadlineMessage.getExtension().getEvent();
        // equals is called on the enum constants, so a null event gives false rather than
        // throwing.
        return MucHeadlineExtension.Event.GROUP_CALL_ENDED.equals(event) ||
                MucHeadlineExtension.Event.GROUP_CALL_MISSED.equals(event);
    }

    private void bindLastMessage(final ConversationItem item) {
        titleView.setText(item.getFallbackName());
        // The avatar file is looked up by getName(), while the title shown above uses
        // getFallbackName().
        final File avatar = new File(CacheDirsHolder.getInstance().getAvatarPath(item.getName()));
        if (avatar.exists()) {
            com.bumptech.glide.BitmapRequestBuilder request = Glide.with(itemView.getContext())
                    .load(avatar)
                    .asBitmap();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            // The file's lastModified time is part of Glide's cache key, so a rewritten avatar
            // file is reloaded instead of showing the stale cached bitmap.
            request.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", avatar.lastModified(), 1));
            request.into(avatarView);
        } else {
            // With no cached file the group placeholder is loaded, which also replaces any image
            // left from an earlier item when the row is reused.
            Glide.with(itemView.getContext())
                    .load(Integer.valueOf(R.drawable.ic_contact_placeholder_group))
                    .into(avatarView);
        }
    }

    private void bindDate(final ConversationItem item) {
        // Pinned items get the public badge; all others get the plain group badge.
        if (item.isPinned()) {
            mucIconView.setImageResource(R.drawable.ic_muc_public_icon);
        } else {
            mucIconView.setImageResource(R.drawable.ic_muc_icon);
        }
    }

    private void bindEmptyMessage(final ConversationItem item) {
        // Every path sets the compound drawables, so a recycled row never keeps a call icon from a
        // previous item.
        if (isCallEvent(item.getLastMessage())) {
            MucHeadlineExtension.Event event = ((MucHeadlineMessage) item.getLastMessage()).getExtension().getEvent();
            switch (event){
                case GROUP_CALL_ENDED:
                    messageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_call_ended, 0, 0, 0);
                    break;
                case GROUP_CALL_MISSED:
                    messageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missed_call_for_chats, 0, 0, 0);
                    break;
                default:
                    messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void bind(final ConversationItem item) {
        // Subclass binding runs after the base bind, so values it writes to shared views replace
        // any the base set.
        super.bind(item);

        bindLastMessage(item);

        bindContextMenu(itemView, item);

        bindEmptyMessage(item);

        bindDate(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Appended after the base menu entries, with group id 2304 and order 0.
        menu.add(2304,
                R.id.chat_list_context_delete_room_and_leave,
                0, R.string.action_delete_conversation);

    }
}
