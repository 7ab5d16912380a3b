/*
 * Holds a text favorite row from item_favorites_text, adding the row root and the text view to the
 * base sender, date and checkbox views; the constructor is private, so create is the sole entry
 * point.
 */
package com.cylevel.youchat.favorites.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.file.TextFavorite;

public class TextViewHolder extends FavoriteViewHolder<TextFavorite> {
    public View rootView;
    public TextView text;

    private TextViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        text = itemView.findViewById(R.id.favorite_item_text);
    }

    public static TextViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorites_text, parent, false);
        return new TextViewHolder(view);
    }
}
