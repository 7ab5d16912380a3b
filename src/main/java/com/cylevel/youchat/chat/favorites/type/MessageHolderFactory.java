/*
 * Maps a message type to a new holder that binds favorites of that type to the given
 * FavoriteViewHolder.
 */
package com.cylevel.youchat.chat.favorites.type;

import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.messenger.data.stanzaFactory.MessageType;

public class MessageHolderFactory {


    public static MessageHolder<? extends ChatMessage<?>>
    create(MessageType type, FavoriteViewHolder holder) {
        // Each call builds a fresh holder; nothing is cached.
        switch (type) {
            case TEXT:
                return new TextHolder(holder);
            case IMAGE:
                return new ImageFavoriteBinder(holder);
            case FILE:
                return new FileFavoriteBinder(holder);
            case AUDIO:
                return new AudioFavoriteBinder(holder);
            case VIDEO:
                return new VideoHolder(holder);
            case CONTACT:
                return new ContactFavoriteBinder(holder);
            case LOCATION:
                return new LocationHolder(holder);
            case STICKER:
                return new StickerHolder(holder);
        }

        // Any type not listed yields null, so callers must handle a missing holder.
        return null;
    }
}
