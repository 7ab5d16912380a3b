/*
 * Picks the binder for a row from the runtime class of its view holder and passes recipient to
 * each binder. The checks run in order and the first matching holder type wins; a holder of any
 * other type gets null.
 */
package com.cylevel.youchat.favorites.presentation.item;

import com.cylevel.youchat.favorites.view.holder.AudioViewHolder;
import com.cylevel.youchat.favorites.view.holder.FavoriteViewHolder;
import com.cylevel.youchat.favorites.view.holder.FileViewHolder;
import com.cylevel.youchat.favorites.view.holder.ImageViewHolder;
import com.cylevel.youchat.favorites.view.holder.LocationViewHolder;
import com.cylevel.youchat.favorites.view.holder.TextViewHolder;
import com.cylevel.youchat.favorites.view.holder.VideoViewHolder;

public class FavoriteBinderFactory {

    /**
     * recipient becomes the binder's source id; AudioBinder, for example, wires its play-button
     * preview only when it is empty.
     */
    public static FavoriteBinder create(FavoriteViewHolder holder, String recipient) {

        if (holder instanceof AudioViewHolder) {
            return new AudioBinder((AudioViewHolder) holder, recipient);
        }

        if (holder instanceof TextViewHolder) {
            return new TextItemBinder((TextViewHolder) holder, recipient);
        }

        if (holder instanceof FileViewHolder) {
            return new FileFavoriteBinder((FileViewHolder) holder, recipient);
        }

        if (holder instanceof ImageViewHolder) {
            return new MediaFavoriteBinder((ImageViewHolder) holder, recipient);
        }

        if (holder instanceof VideoViewHolder) {
            return new MediaItemBinder((VideoViewHolder) holder, recipient);
        }

        if (holder instanceof LocationViewHolder) {
            return new LocationFavoriteBinder((LocationViewHolder) holder, recipient);
        }

        // Callers must handle null for holder types not listed above.
        return null;
    }
}
