/*
 * Location favorite holding coordinates and an address. Its snapshot exposes them, and setPath is
 * reused to replace the address.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;
import com.cylevel.youchat.favorites.domain.FavoriteStore;

public class LocationFavorite extends BaseFavorite {

    double latitude;
    double longitude;
    String address;

    private LocationFavorite(String tabName) {
        super(tabName);
    }

    static LocationFavorite create(String from, double latitude, double longitude, String address) {
        LocationFavorite locationFavorite = new LocationFavorite(from);
        locationFavorite.latitude = latitude;
        locationFavorite.longitude = longitude;
        locationFavorite.address = address;

        return locationFavorite;
    }

    /**
     * Hands this favorite to the shared FavoritesService update, the same route FileFavorite uses
     * for its state changes.
     */
    private void saveToStore() {
        FavoriteStore.getInstance().update(this);
    }

    @Override
    public FavoriteSnapshot toSnapshot() {
        return new LocationSnapshot(this);
    }

    /**
     * Unlike the setters of the other kinds, this persists at once: each call sends the new
     * address to the store.
     */
    @Override
    public void setPath(String path) {
        address = path;
        saveToStore();
    }
}
