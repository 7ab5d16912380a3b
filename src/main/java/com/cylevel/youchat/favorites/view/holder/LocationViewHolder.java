/*
 * Holds a location favorite row from item_favorites_location, adding only a root view and a
 * thumbnail image to the base sender, date and checkbox views; the private constructor leaves
 * create as the only way to build one.
 */
package com.cylevel.youchat.favorites.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.file.LocationFavorite;

public class LocationViewHolder extends FavoriteViewHolder<LocationFavorite> {
    public View rootView;
    public ImageView thumbnail;

    private LocationViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        thumbnail = itemView.findViewById(R.id.favorite_item_thumbnail);
    }

    public static LocationViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorites_location, parent, false);
        return new LocationViewHolder(view);
    }
}
