/*
 * Snapshot of a TextFavorite that reports the TEXT type and is previewable. getRawText returns the
 * stored text, while getText expands mentions.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;

class TextSnapshot extends BaseFavorite.BaseSnapshot {

    final TextFavorite textFavorite;

    TextSnapshot(TextFavorite textFavorite) {
        textFavorite.super();
        this.textFavorite = textFavorite;
    }

    @Override
    public String getRawText() {
        return textFavorite.text;
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public String getText() {
        // Expands on every call without caching. FavoriteBuilder.fromSnapshot copies getRawText
        // instead, so placeholders survive the copy.
        return textFavorite.expandPlaceholders(textFavorite.text);
    }

    @Override
    public FavoriteItemType getType() {
        return FavoriteItemType.TEXT;

    }
}
