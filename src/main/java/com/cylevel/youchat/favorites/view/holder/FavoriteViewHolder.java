/*
 * Base RecyclerView holder for favorite rows: it looks up the sender, date and selection checkbox
 * views that each row layout provides, and its factory picks the subclass whose layout matches a
 * FavoriteItemType. The type parameter ties each subclass to its Favorite subtype, while the
 * factory returns the raw base type.
 */
package com.cylevel.youchat.favorites.view.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.favorites.presentation.item.FavoriteBinder;

public class FavoriteViewHolder<T extends Favorite> extends RecyclerView.ViewHolder {
    public TextView fromView;
    public TextView dateView;
    public CheckBox checkBox;
    /**
     * Public and never assigned in this class; getPresenter returns whatever was stored there, or
     * null.
     */
    public FavoriteBinder presenter;

    FavoriteViewHolder(View itemView) {
        super(itemView);
        fromView = itemView.findViewById(R.id.favorite_item_from);
        dateView = itemView.findViewById(R.id.favorite_item_date);
        checkBox = itemView.findViewById(R.id.favorite_item_check_box);
    }

    public static FavoriteViewHolder createForType(ViewGroup parent, FavoriteItemType viewType) {
        FavoriteViewHolder holder;
        switch (viewType) {
            // default sits above TEXT so any unlisted type falls through to the text holder, which
            // keeps holder assigned on every path.
            default:
            case TEXT:
                holder = TextViewHolder.create(parent);
                break;
            case IMAGE:
                holder = ImageViewHolder.create(parent);
                break;
            case VIDEO:
                holder = VideoViewHolder.create(parent);
                break;
            case AUDIO:
                holder = AudioViewHolder.create(parent);
                break;
            case LOCATION:
                holder = LocationViewHolder.create(parent);
                break;
            case FILE:
                holder = FileViewHolder.create(parent);
                break;
        }
        return holder;
    }

    public FavoriteBinder getPresenter() {
        return presenter;
    }
}
