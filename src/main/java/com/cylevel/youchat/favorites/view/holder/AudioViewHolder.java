/*
 * Holds an audio favorite row, adding a play button to the sender, date and checkbox views found
 * by the base holder; instances come only from create, since the constructor is private.
 */
package com.cylevel.youchat.favorites.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.file.AudioFavorite;

public class AudioViewHolder extends FavoriteViewHolder<AudioFavorite> {
    public ImageView playButton;

    private AudioViewHolder(View itemView) {
        super(itemView);
        playButton = itemView.findViewById(R.id.favorite_item_media_play_button);
    }

    public static AudioViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorites_audio, parent, false);
        return new AudioViewHolder(view);
    }
}
