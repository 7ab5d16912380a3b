/*
 * Snapshot of a FileFavorite that reports the FILE type. It reads state, URL, authorization, file
 * name, size, path and MIME type from the favorite at call time, so it reflects a running
 * download's progress.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;

class FileSnapshot extends BaseFavorite.BaseSnapshot {

    final FileFavorite fileFavorite;

    FileSnapshot(FileFavorite fileFavorite) {
        // Binds the inner BaseSnapshot to this favorite, so getId and getFrom come from it.
        fileFavorite.super();
        this.fileFavorite = fileFavorite;
    }

    @Override
    public boolean isPreviewable() {
        // Files are previewable whatever their state or MIME type.
        return true;
    }

    @Override
    public FileState getState() {
        return fileFavorite.state;
    }

    @Override
    public String getAuthorization() {
        return fileFavorite.authorization;
    }

    @Override
    public FavoriteItemType getType() {
        return FavoriteItemType.FILE;
    }

    @Override
    public String getUrl() {
        return fileFavorite.url;
    }

    @Override
    public String getFileName() {
        return fileFavorite.fileName;
    }

    @Override
    public long getSize() {
        return fileFavorite.size;
    }

    @Override
    public String getLocalPath() {
        return fileFavorite.localPath;
    }

    @Override
    public String getMimeType() {
        return fileFavorite.mimeType;
    }
}
