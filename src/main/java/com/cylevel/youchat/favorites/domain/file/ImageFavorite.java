/*
 * Image favorite carrying a remote URL and a local path. setUrl updates the URL, while setPath
 * keeps BaseFavorite's no-op, so the local path stays as created.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;

public class ImageFavorite extends BaseFavorite {

    String url;
    String localPath;

    private ImageFavorite(String tabName) {
        super(tabName);
    }

    /**
     * Takes url before localPath, and FavoriteBuilder.createImage reorders its arguments to match.
     */
    static ImageFavorite create(String tabName, String url, String localPath) {
        ImageFavorite imageFavorite = new ImageFavorite(tabName);
        imageFavorite.url = url;
        imageFavorite.localPath = localPath;

        return imageFavorite;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public FavoriteSnapshot toSnapshot() {
        return new ImageSnapshot(this);
    }
}
