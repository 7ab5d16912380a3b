/*
 * Holds one FavoritesService for the process. It is created by FavoritesServiceFactory on the
 * first getInstance call and returned on every later call.
 */
package com.cylevel.youchat.favorites.domain;

import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.data.FavoritesServiceFactory;

public final class FavoriteStore {

    private static FavoritesService instance;

    public static FavoritesService getInstance() {
        if (instance == null) {
            instance = new FavoritesServiceFactory().createService();
        }
        return instance;
    }

}
