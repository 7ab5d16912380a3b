/*
 * Exposes a VideoFavorite as a snapshot of type VIDEO that is always previewable. It reads the
 * thumbnail, local path and link from the favorite on every call instead of copying them.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;

class VideoContent extends BaseFavorite.BaseSnapshot {

    final VideoFavorite favorite;

    VideoContent(VideoFavorite favorite) {
        // BaseSnapshot is an inner class of BaseFavorite, so the favorite has to be passed as its
        // enclosing instance.
        favorite.super();
        this.favorite = favorite;
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public String getAddress() {
        return favorite.thumbnail;
    }

    @Override
    public FavoriteItemType getType() {
        return FavoriteItemType.VIDEO;
    }

    @Override
    public String getLocalPath() {
        return favorite.url;
    }

    @Override
    public String getUrl() {
        return favorite.link;
    }
}
