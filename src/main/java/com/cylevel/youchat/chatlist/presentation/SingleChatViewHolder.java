/*
 * Binds a one-to-one conversation onto a chat-list row. After the base ChatViewHolder bind, it
 * sets the title from the display name, loads the cached avatar file or a contact placeholder, and
 * registers itself as context-menu listener. That menu adds a delete-conversation entry to the
 * base entries.
 */
package com.cylevel.youchat.chatlist.presentation;

import android.view.ContextMenu;
import android.view.View;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chats.list.ConversationItem;

import app.storage.CacheDirsHolder;

import java.io.File;

import org.ocpsoft.prettytime.PrettyTime;

public class SingleChatViewHolder extends ChatViewHolder {

    SingleChatViewHolder(View itemView, PrettyTime prettyTime, int defaultBackground) {
        super(itemView, prettyTime, defaultBackground);
    }

    private void bindContextMenu(View itemView, final ConversationItem item) {
        itemView.setOnCreateContextMenuListener(SingleChatViewHolder.this);
    }

    private void bindLastMessage(final ConversationItem item) {
        titleView.setText(item.getDisplayName());
        // The avatar is keyed by getName(), not by the display name used for the title.
        final File avatar = new File(CacheDirsHolder.getInstance().getAvatarPath(item.getName()));
        if (avatar.exists()) {
            com.bumptech.glide.BitmapRequestBuilder request = Glide.with(itemView.getContext())
                    .load(avatar)
                    .asBitmap();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            // lastModified in the signature makes Glide reload the avatar whenever the cached file
            // changes.
            request.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", avatar.lastModified(), 1));
            request.into(avatarView);
        } else {
            // The fallback is the same contact placeholder shown while a cached avatar loads.
            Glide.with(itemView.getContext())
                    .load(Integer.valueOf(R.drawable.ic_contact_placeholder_avatar))
                    .into(avatarView);
        }
    }

    @Override
    public void bind(final ConversationItem item) {
        // Runs after the base bind so the title and avatar set here are the ones kept.
        super.bind(item);
        bindLastMessage(item);
        bindContextMenu(itemView, item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses the same group id as group rows but a different item id, so a selection handler can
        // tell which delete action was chosen.
        menu.add(2304,
                R.id.chat_list_context_delete_conversation,
                0, R.string.action_delete_conversation);
    }
}
