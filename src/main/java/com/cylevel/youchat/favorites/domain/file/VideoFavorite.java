/*
 * Holds a video favorite's link, local path and thumbnail, and hands out VideoContent snapshots
 * that read these fields live. create stores its localUrl argument in url and its url argument in
 * link, which is the mapping VideoContent relies on. setThumbnail writes through to the
 * FavoriteStore singleton, while setUrl replaces link without calling save.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;
import com.cylevel.youchat.favorites.domain.FavoriteStore;

public class VideoFavorite extends BaseFavorite {

    String link;

    String url;

    String thumbnail;

    public static VideoFavorite create(String favoriteId, String localUrl, String url, String thumbnail) {
        VideoFavorite videoFavorite = new VideoFavorite(favoriteId);
        videoFavorite.url = localUrl;
        videoFavorite.link = url;
        videoFavorite.thumbnail = thumbnail;
        return videoFavorite;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        save();
    }

    @Override
    public FavoriteSnapshot toSnapshot() {
        return new VideoContent(this);
    }

    @Override
    public void setUrl(String url) {
        this.link = url;
    }

    private VideoFavorite(String favoriteId) {
        super(favoriteId);
    }

    private void save() {
        FavoriteStore.getInstance().update(this);
    }
}
