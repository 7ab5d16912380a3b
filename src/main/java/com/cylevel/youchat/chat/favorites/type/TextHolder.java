/*
 * Binds a favorited text message using only the base description and sender name.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;

import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.MentionMessage;

public class TextHolder
        extends MessageHolder<MentionMessage> {


    protected TextHolder(FavoriteViewHolder dataHolder) {
        super(dataHolder);
        dataHolder.bindItem(this);
    }

    @Override
    public void bind(MentionMessage message) {
        super.bind(message);
        // Hides both image views again after the base bind, so a text item never shows a preview.
        views.previewImage.setVisibility(View.GONE);
        views.contactImage.setVisibility(View.GONE);
    }
}
