/*
 * Audio favorite carrying a remote URL and a local file path. setUrl and setPath update them in
 * place without persisting, and its snapshot reads both live.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;

public class AudioFavorite extends BaseFavorite {

    String url;
    String localPath;

    private AudioFavorite(String tabName) {
        super(tabName);
    }

    /**
     * Takes url before localPath, while FavoriteBuilder.createAudio takes localPath first and
     * swaps them when calling here.
     */
    static AudioFavorite create(String tabName, String url, String localPath) {
        AudioFavorite audioFavorite = new AudioFavorite(tabName);
        audioFavorite.url = url;
        audioFavorite.localPath = localPath;

        return audioFavorite;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setPath(String path) {
        this.localPath = path;
    }

    @Override
    public FavoriteSnapshot toSnapshot() {
        return new AudioSnapshot(this);
    }
}
