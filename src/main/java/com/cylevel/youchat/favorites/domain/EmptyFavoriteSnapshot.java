/*
 * Supplies neutral answers for every FavoriteSnapshot getter: zero coordinates and size, null
 * strings, state and type, and not previewable. Each concrete snapshot then overrides only the
 * getters its favorite kind has.
 */
package com.cylevel.youchat.favorites.domain;

import com.cylevel.youchat.chat.data.local.FileState;

public abstract class EmptyFavoriteSnapshot implements FavoriteSnapshot {

    @Override
    public double getLatitude() {
        return 0;
    }

    @Override
    public double getLongitude() {
        return 0;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public FileState getState() {
        return null;
    }

    @Override
    public String getAuthorization() {
        return null;
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public boolean isPreviewable() {
        return false;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public String getRawText() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public String getMimeType() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getLocalPath() {
        return null;
    }

    /**
     * Each concrete snapshot in this package overrides this, because a switch on a null enum, as
     * in FavoriteBuilder.fromSnapshot, throws NullPointerException.
     */
    @Override
    public FavoriteItemType getType() {
        return null;
    }
}
