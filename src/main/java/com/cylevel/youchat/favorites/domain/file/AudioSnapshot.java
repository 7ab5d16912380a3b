/*
 * Snapshot of an AudioFavorite that reports the AUDIO type and reads url and localPath from the
 * favorite on each call, so it follows later changes.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;

class AudioSnapshot extends BaseFavorite.BaseSnapshot {

    final AudioFavorite audioFavorite;

    AudioSnapshot(AudioFavorite audioFavorite) {
        // The qualified superclass call binds the inner BaseSnapshot to this favorite, which then
        // supplies getId and getFrom.
        audioFavorite.super();
        this.audioFavorite = audioFavorite;
    }

    @Override
    public FavoriteItemType getType() {
        return FavoriteItemType.AUDIO;
    }

    @Override
    public String getUrl() {
        return audioFavorite.url;
    }

    @Override
    public String getLocalPath() {
        return audioFavorite.localPath;
    }

}
