/*
 * Read-only view of a favorite for display or copying. Getters that don't apply to a type return
 * the defaults from EmptyFavoriteSnapshot, and getText may differ from the stored getRawText.
 */
package com.cylevel.youchat.favorites.domain;

import com.cylevel.youchat.chat.data.local.FileState;

public interface FavoriteSnapshot {
    String getId();
    double getLatitude();

    double getLongitude();

    String getText();

    String getFrom();

    FileState getState();

    String getAuthorization();

    String getUrl();

    boolean isPreviewable();

    FavoriteItemType getType();

    String getFileName();

    String getRawText();

    long getSize();

    String getMimeType();

    String getAddress();

    String getLocalPath();
}
