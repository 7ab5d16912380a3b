/*
 * Declares the local favorites store that FavoritesService reads and writes. In the Realm
 * implementation, findAndTouch removes the entry and returns the removed favorite.
 */
package com.cylevel.youchat.favorites.data;

import com.cylevel.youchat.favorites.domain.Favorite;

import java.util.List;

interface FavoritesDataSource {
    Favorite findByUid(String uid);
    List<Favorite> findByTypes(String[] types);
    void save(Favorite favorite);
    void saveAll(List<Favorite> favorites);
    Favorite findAndTouch(String uid);
    void update(final Favorite favorite);
    void clear();
}
