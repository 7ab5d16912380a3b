/*
 * Classifies a chat message for stanza building by its exact runtime class, and for media groups
 * by the type of the first media item. StanzaFactory switches on the result to pick which stanza
 * to build.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.StickerMessage;

import java.util.List;

public enum MessageType {
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    STICKER,
    FILE,
    CONTACT,
    LOCATION,
    CALL_LOG;

    public static MessageType valueOf(ChatMessage chatMessage) {
        // Compares classes with ==, so a subclass of any listed class does not match; every class
        // not listed, including ChatMessage itself, ends at the last throw.
        if (chatMessage.getClass() == MentionMessage.class) return TEXT;
        else if (chatMessage.getClass() == StickerMessage.class) return STICKER;
        else if (chatMessage.getClass() == FileMessage.class) return FILE;
        else if (chatMessage.getClass() == ContactCardMessage.class) return CONTACT;
        else if (chatMessage.getClass() == CallMessage.class) return CALL_LOG;
        else if (chatMessage.getClass() == MediaGroupMessage.class) {
            // The cast cannot fail here because this branch is entered only for that exact class.
            List<MediaItem> mediaItemList = ((MediaGroupMessage) chatMessage).getContent();
            // A null or empty list skips the switch and reaches the throw after it.
            if (mediaItemList != null && !mediaItemList.isEmpty()) {
                // The type of the first media item decides the message type
                switch (mediaItemList.get(0).getType()) {
                    case MediaItem.TYPE_IMAGE:
                        return IMAGE;
                    case MediaItem.TYPE_VIDEO:
                        return VIDEO;
                    case MediaItem.TYPE_VOICE:
                        return AUDIO;
                    case MediaItem.TYPE_LOCATION:
                        return LOCATION;
                    default:
                        // Any item type other than the four listed stops classification with an
                        // exception.
                        throw new IllegalStateException("Unknown message media type");
                }
            }
            throw new IllegalStateException("Media message cannot be with empty content");
        }
        throw new IllegalStateException("Media message cannot be with empty content");
    }
}
