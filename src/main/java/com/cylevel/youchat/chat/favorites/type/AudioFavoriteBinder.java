/*
 * Binds an audio favorite: after the shared binding in MessageHolder, the preview shows a fixed
 * audio icon and the text shows a fixed label.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;

public class AudioFavoriteBinder extends MessageHolder<MediaGroupMessage> {

    protected AudioFavoriteBinder(FavoriteViewHolder holder) {
        super(holder);
        holder.bindItem(this);

    }

    @Override
    public void bind(MediaGroupMessage message){
        super.bind(message);
        // This method reads nothing from the message itself, so every audio favorite looks the
        // same here.
        views.previewImage.setImageResource(R.drawable.ic_favorites_audio_icon);
        views.previewImage.setVisibility(View.VISIBLE);
        views.messageText.setText(R.string.favorites_tab_audio);
    }
}
