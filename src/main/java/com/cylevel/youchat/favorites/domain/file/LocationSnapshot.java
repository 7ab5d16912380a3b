/*
 * Snapshot of a LocationFavorite that reports the LOCATION type. It reads latitude, longitude and
 * address from the favorite when asked, so a later setPath shows up in its address.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;

class LocationSnapshot extends BaseFavorite.BaseSnapshot {

    final LocationFavorite locationFavorite;

    LocationSnapshot(LocationFavorite locationFavorite) {
        // Binds the inner BaseSnapshot to this favorite for getId and getFrom.
        locationFavorite.super();
        this.locationFavorite = locationFavorite;
    }

    @Override
    public double getLatitude() {
        return locationFavorite.latitude;
    }

    @Override
    public double getLongitude() {
        return locationFavorite.longitude;
    }

    @Override
    public String getAddress() {
        return locationFavorite.address;
    }

    @Override
    public FavoriteItemType getType() {
        return FavoriteItemType.LOCATION;
    }
}
