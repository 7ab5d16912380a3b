/*
 * Binds a contact-card favorite by looking up the card's jid in the vCard repository to get a
 * display name and a photo source, which Glide loads into the round contact image. A known contact
 * gives its display name and either a local photo file or a photo URL. An unknown jid gives a
 * formatted local part and the placeholder avatar.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import java.io.File;

public class ContactFavoriteBinder extends MessageHolder<ContactCardMessage> {

    protected ContactFavoriteBinder(FavoriteViewHolder holder) {
        super(holder);
        holder.bindItem(this);

    }

    @Override
    public void bind(ContactCardMessage message){
        super.bind(message);
        String jid = message.getContent().getJid();

        Contact contact = VCardRepositoryProvider.getRepository().findContact(jid);
        String displayName;
        String filePath = null;
        if (contact == null) {
            displayName = StringUtils.formatName(org.jxmpp.util.XmppStringUtils.parseLocalpart(jid));
        } else {
            displayName = contact.getDisplayName();

            filePath = contact.getPhotoPath();
            // A photo path that is empty or names no existing file is replaced by the photo URL,
            // which may itself be empty.
            if (StringUtils.isEmpty(filePath) || !(new File(filePath)).exists()) {
                filePath = contact.getPhotoUrl();
            }
        }


        views.messageText.setText(displayName);

        com.bumptech.glide.BitmapRequestBuilder request;

        if (StringUtils.isEmpty(filePath)) {
            request = com.bumptech.glide.Glide.with(views.contactImage.getContext())
                    .load(Integer.valueOf(R.drawable.ic_contact_placeholder_avatar))
                    .asBitmap();
            request.centerCrop();
            request.into(views.contactImage);

        } else {
            File imageFile = new File(filePath);
            // A non-empty filePath can only come from a found contact, so contact is not null in
            // the URL branch below.
            if (imageFile.exists()) {
                request = com.bumptech.glide.Glide.with(views.contactImage.getContext())
                        .load(imageFile)
                        .asBitmap();
                request.dontAnimate();
                request.placeholder(R.drawable.ic_contact_placeholder_avatar);
                // The signature keys Glide's cache on the file's modification time, so a rewritten
                // photo at the same path is loaded again rather than served from cache.
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", imageFile.lastModified(), 1));
                request.into(views.contactImage);

            } else {
                request = com.bumptech.glide.Glide.with(views.contactImage.getContext())
                        .load(contact.getPhotoUrl())
                        .asBitmap();
                request.placeholder(R.drawable.ic_contact_placeholder_avatar);
                request.into(views.contactImage);
            }
        }

        views.contactImage.setVisibility(View.VISIBLE);

    }
}
