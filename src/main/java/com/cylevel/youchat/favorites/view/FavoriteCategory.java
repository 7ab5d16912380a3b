/*
 * Maps tab indexes to favorite categories, each carrying the names of the FavoriteItemType values
 * it covers. MEDIA groups images and videos, and ALL carries an empty array.
 */
package com.cylevel.youchat.favorites.view;

import com.cylevel.youchat.favorites.domain.FavoriteItemType;

public enum FavoriteCategory {
    ALL(new String[0]),
    MEDIA(new String[]{FavoriteItemType.IMAGE.name(), FavoriteItemType.VIDEO.name()}),
    TEXT(new String[]{FavoriteItemType.TEXT.name()}),
    AUDIO(new String[]{FavoriteItemType.AUDIO.name()}),
    FILE(new String[]{FavoriteItemType.FILE.name()}),
    LOCATION(new String[] {FavoriteItemType.LOCATION.name()});

    private String[] categoryTypes;

    FavoriteCategory(String[] categoryTypes) {
        this.categoryTypes = categoryTypes;
    }

    /**
     * Maps an index to its category; unknown indexes fall back to ALL.
     */
    public static FavoriteCategory valueOf(int index) {
        // For example, index 3 gives AUDIO, while 0, 6 or -1 give ALL.
        switch (index) {
            case 1:
                return MEDIA;
            case 2:
                return TEXT;
            case 3:
                return AUDIO;
            case 4:
                return FILE;
            case 5:
                return LOCATION;
            default:
                return ALL;
        }
    }

    /**
     * Returns the enum's own array, so a caller writing into it changes it for every later user.
     */
    public String[] getCategoryTypes() {
        return this.categoryTypes;
    }
}
