/*
 * Marker interface with no members, implemented by FavoriteViewHolder.
 */
package com.cylevel.youchat.chat.favorites;

public interface FavoriteHolder {
}
