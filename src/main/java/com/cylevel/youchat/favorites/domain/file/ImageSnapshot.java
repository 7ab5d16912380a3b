/*
 * Snapshot of an ImageFavorite that reports the IMAGE type, is previewable, and reads url and
 * localPath live from the favorite.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;

class ImageSnapshot extends BaseFavorite.BaseSnapshot {

    final ImageFavorite imageFavorite;

    ImageSnapshot(ImageFavorite imageFavorite) {
        // The qualified superclass call binds BaseSnapshot to this favorite, which supplies getId
        // and getFrom.
        imageFavorite.super();
        this.imageFavorite = imageFavorite;
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public FavoriteItemType getType() {
        return FavoriteItemType.IMAGE;
    }

    @Override
    public String getUrl() {
        return imageFavorite.url;
    }

    @Override
    public String getLocalPath() {
        return imageFavorite.localPath;
    }

}
