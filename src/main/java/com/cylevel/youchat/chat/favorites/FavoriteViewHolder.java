/*
 * Holds the views of one favorites card so that binders can fill them. The constructor looks up
 * each child once inside the given CardView. Binders in the type package then write to these
 * public fields directly.
 */
package com.cylevel.youchat.chat.favorites;

import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.favorites.type.MessageHolder;
import com.cylevel.youchat.data.chat.ChatMessage;

import de.hdodenhof.circleimageview.CircleImageView;

public class FavoriteViewHolder implements FavoriteHolder {

    public ImageView previewImage;
    public CircleImageView contactImage;
    public TextView messageText;
    public TextView usernameView;
    public TextView fileExtensionView;
    public CardView cardView;

    /**
     * Each lookup returns null when its id is absent from the card's layout, which leaves that
     * field null. A view of another type under that id makes the cast throw ClassCastException.
     */
    public FavoriteViewHolder(CardView parent) {
        this.cardView = parent;

        usernameView = (TextView) parent.findViewById(R.id.from_username);
        messageText = (TextView) parent.findViewById(R.id.message_preview_text);
        previewImage = (ImageView) parent.findViewById(R.id.reply_image_preview);
        fileExtensionView = (TextView) parent.findViewById(R.id.reply_file_extension);
        contactImage = (CircleImageView) parent.findViewById(R.id.reply_contact_image);

    }

    public void bindData(ChatMessage message) {
        String.valueOf(message.getId());
    }

    public void bindItem(MessageHolder item){}

}
