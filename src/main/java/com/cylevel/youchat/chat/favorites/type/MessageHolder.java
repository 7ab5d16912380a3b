/*
 * Base for favorite-message holders. It keeps the FavoriteViewHolder, resets its shared views
 * before each bind, and fills in the message description and the sender name; subclasses then
 * override or extend these. clear empties the views and drops the reference to them.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;
import android.widget.ImageView;

import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

public abstract class MessageHolder<MT extends ChatMessage>
        implements MessageBinding<MT> {


    /**
     * Set by the constructor and nulled by clear; subclasses read it directly.
     */
    FavoriteViewHolder views;


    protected MessageHolder(FavoriteViewHolder dataHolder) {
        this.views = dataHolder;
    }


    /**
     * Empties text and images and hides the optional views; once views is null, a repeat call
     * returns at once.
     */
    public void clear() {
        if (views == null) {
            return;
        }

        views.usernameView.setText("");
        views.messageText.setText("");
        views.previewImage.setVisibility(View.GONE);
        views.previewImage.setImageBitmap(null);

        views.fileExtensionView.setText("");
        views.fileExtensionView.setVisibility(View.GONE);

        views.contactImage.setImageBitmap(null);
        views.contactImage.setVisibility(View.GONE);

        views = null;
    }

    public void bind(MT message) {
        // Without a card view, nothing below is touched.
        if (views.cardView == null) {
            return;
        }

        // hide container when message is null
        if (message == null) {
            views.cardView.setVisibility(View.GONE);
            return;
        }

        views.cardView.setVisibility(View.VISIBLE);

        // Every preview element is reset to hidden and empty, so a subclass only shows what it
        // loads itself.
        views.fileExtensionView.setVisibility(View.GONE);
        views.previewImage.setImageBitmap(null);
        views.previewImage.setColorFilter(null);
        views.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        views.previewImage.setVisibility(View.GONE);
        views.contactImage.setImageBitmap(null);
        views.contactImage.setVisibility(View.GONE);

        views.messageText.setText(message.describe(views.messageText.getContext()));

        // The sender's name comes from the contact repository; an unknown sender hides the name
        // row.
        Contact senderContact = VCardRepositoryProvider.getRepository().findContact(message.getSender());
        if (senderContact != null) {
            views.usernameView.setText(senderContact.getName());
            views.usernameView.setVisibility(View.VISIBLE);
        } else {
            views.usernameView.setText("");
            views.usernameView.setVisibility(View.GONE);
        }
    }
}
