/*
 * Holds a video favorite row with a thumbnail, a title, a size label with its container, and a
 * play button, all looked up in item_favorites_media. ImageViewHolder inflates that same layout
 * with the same ids, so a change to the layout or its ids affects both holders.
 */
package com.cylevel.youchat.favorites.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.file.VideoFavorite;

public class VideoViewHolder extends FavoriteViewHolder<VideoFavorite> {
    public View rootView;
    public ImageView thumbnail;
    public TextView mediaTitle;
    public TextView mediaSize;
    public RelativeLayout mediaSizeLayout;
    public ImageView playButton;

    /**
     * Unlike the audio, location and text holders, this constructor is public, so a holder can
     * also wrap a view inflated elsewhere, provided that view carries these ids.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        thumbnail = itemView.findViewById(R.id.favorite_item_thumbnail);
        mediaTitle = itemView.findViewById(R.id.favorite_item_media_title);
        mediaSize = itemView.findViewById(R.id.favorite_item_media_size);
        mediaSizeLayout = itemView.findViewById(R.id.favorite_item_media_size_layout);
        playButton = itemView.findViewById(R.id.favorite_item_media_play_button);
    }

    public static VideoViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorites_media, parent, false);
        return new VideoViewHolder(view);
    }
}
