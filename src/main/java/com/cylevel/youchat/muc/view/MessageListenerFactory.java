/*
 * Picks the binder by testing the holder's runtime class against a fixed list of row types,
 * casting it to the first type that matches. Because the first match wins, a holder class that
 * extends another listed class must be tested before its parent. Binders that need the screen
 * receive the MucFragment. The others receive only the holder, and the file binder also receives
 * the group repository.
 */
package com.cylevel.youchat.muc.view;

import com.cylevel.youchat.chat.messages.ChatItemListener;
import com.cylevel.youchat.chat.messages.ContactViewHolder;
import com.cylevel.youchat.chat.messages.DateViewHolder;
import com.cylevel.youchat.chat.messages.FileMessageHolder;
import com.cylevel.youchat.chat.messages.GroupCallMessageHolder;
import com.cylevel.youchat.chat.messages.ImageGroupViewHolder;
import com.cylevel.youchat.chat.messages.MessageAdapter;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.chat.messages.StickerViewHolder;
import com.cylevel.youchat.chat.messages.TextMessagePresenter;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.view.message.CallEventHolder;
import com.cylevel.youchat.muc.view.message.ImageMessageHolder;
import com.cylevel.youchat.muc.view.message.MapMessageHolder;
import com.cylevel.youchat.muc.view.message.VideoMessageViewHolder;

/**
 * Maps each row holder of a group chat to the binder that drives it: the group's own binders for
 * images, videos, voice notes, locations and group headlines, which keep their media state in the
 * group repository, and the chat's binders for the rest. Returns null for the one-to-one rows a
 * group does not have.
 */
public class MessageListenerFactory {

    /**
     * Returns null for any holder type not listed here, so callers have to handle a missing
     * binder.
     */
    public static ChatItemListener create(MucFragment fragment, MessageViewHolder viewHolder) {
        if (viewHolder instanceof MessageAdapter.TextViewHolder) {
            return new TextMessagePresenter((MessageAdapter.TextViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.ImageProgressViewHolder) {
            return new ImageMessageHolder(fragment, (MessageAdapter.ImageProgressViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.VideoViewHolder) {
            return new VideoMessageViewHolder(fragment, (MessageAdapter.VideoViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.AudioViewHolder) {
            // This FileMessageHolder is written with its full name because the chat's
            // FileMessageHolder is imported. The group's version binds voice notes here, and the
            // chat's version binds file rows further down.
            return new com.cylevel.youchat.muc.view.message.FileMessageHolder((MessageAdapter.AudioViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.ImageDownloadViewHolder) {
            // Rows using ImageDownloadViewHolder are bound as location messages by the map binder.
            return new MapMessageHolder(fragment, (MessageAdapter.ImageDownloadViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.StickerViewHolder) {
            return new StickerViewHolder(fragment, (MessageAdapter.StickerViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.ContactViewHolder) {
            return new ContactViewHolder(fragment, (MessageAdapter.ContactViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.ImageMessageViewHolder) {
            return new ImageGroupViewHolder(fragment, (MessageAdapter.ImageMessageViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.ChatHeadlineViewHolder) {
            return new DateViewHolder((MessageAdapter.ChatHeadlineViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.FileViewHolder) {
            // The chat's file binder is handed the group repository from MucProvider, so files in
            // a group are served from that repository.
            return new FileMessageHolder((MessageAdapter.FileViewHolder) viewHolder, MucProvider.getRepository());
        } else if (viewHolder instanceof MessageAdapter.MucHeadlineViewHolder) {
            // Group headline rows are bound by CallEventHolder.
            return new CallEventHolder((MessageAdapter.MucHeadlineViewHolder) viewHolder);
        } else if (viewHolder instanceof MessageAdapter.GroupCallViewHolder) {
            return new GroupCallMessageHolder((MessageAdapter.GroupCallViewHolder) viewHolder);
        }
        return null;
    }
}
