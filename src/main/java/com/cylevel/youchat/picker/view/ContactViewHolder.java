/*
 * Binds one picker row, either a contact or a group, to its views and routes taps to a
 * SelectionListener that every row of the adapter shares. bind fills the title and avatar for each
 * row. For contacts it then sets the presence text, online bubble and pending icon, and for groups
 * the group icon. It then sets the checkbox from the adapter's selection and installs a click
 * handler. A tap flips the checkbox only when the listener reports that the selection actually
 * changed.
 */
package com.cylevel.youchat.picker.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.picker.items.PickerItem;

import java.io.File;

import org.jivesoftware.smack.packet.Presence;

class ContactViewHolder extends RecyclerView.ViewHolder {

    private ImageView avatarView;
    private TextView titleView;
    private TextView statusView;
    private TextView onlineStatusBubble;
    private ImageView blockedIcon;
    private ImageView mucIcon;
    private CheckBox checkBox;

    private PickerAdapter.SelectionListener selectionListener;

    ContactViewHolder(View itemView, PickerAdapter.SelectionListener selectionListener) {
        super(itemView);
        avatarView = itemView.findViewById(R.id.avatar);
        titleView = itemView.findViewById(R.id.title_text);
        statusView = itemView.findViewById(R.id.status_text);
        onlineStatusBubble = itemView.findViewById(R.id.online_status_bubble);
        blockedIcon = itemView.findViewById(R.id.blocked_image);
        checkBox = itemView.findViewById(R.id.checkbox_selected);
        mucIcon = itemView.findViewById(R.id.muc_icon_image);
        this.selectionListener = selectionListener;
    }

    private void loadAvatar(PickerItem item) {
        File avatarFile = new File(CacheDirsHolder.getInstance().getAvatarPath(item.getDisplayName()));
        if (avatarFile.exists()) {
            com.bumptech.glide.BitmapRequestBuilder glide = Glide.with(itemView.getContext())
                    .load(avatarFile)
                    .asBitmap();
            // The signature carries the file's last-modified time, so when the cached avatar file
            // is rewritten at the same path Glide treats it as a new image instead of reusing the
            // bitmap it cached earlier.
            glide.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", avatarFile.lastModified(), 1));
            glide.into(avatarView);
        } else {
            // With no cached file for this display name, a bundled placeholder is shown, picked by
            // whether the row is a group.
            int imageRes = item.isGroup() ?
                    R.drawable.ic_contact_placeholder_group :
                    R.drawable.ic_contact_placeholder_avatar;
            Glide.with(itemView.getContext())
                    .load(imageRes)
                    .into(avatarView);
        }
    }

    private void updateBlockedIcon(PickerItem pickerItem) {
        blockedIcon.setVisibility(pickerItem.getContact().isPending() ? View.VISIBLE : View.GONE);
    }

    private void setClickListener(PickerItem pickerItem) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so it stays
                // current after items move. The listener returns false for NO_POSITION or when the
                // limit refuses an add, and the checkbox is then left unchanged.
                if (selectionListener.onItemClick(getAdapterPosition()))
                    checkBox.toggle();
            }
        });
    }

    private void updateMucIcon(PickerItem pickerItem) {
        // findViewById returns null when the inflated layout has no muc_icon_image view, and such
        // rows are skipped here.
        if (mucIcon == null)
            return;
        mucIcon.setImageResource(pickerItem.isConfirmed() ?
                R.drawable.ic_muc_public_icon :
                R.drawable.ic_muc_icon);
    }

    private void updatePresence(PickerItem pickerItem) {
        Presence presence = pickerItem.getContact().getPresence();
        if (presence == null) {
            statusView.setText(null);
            onlineStatusBubble.setVisibility(View.GONE);
        } else {
            String status = presence.getStatus();
            // Blank or whitespace-only status text hides the status line rather than showing an
            // empty one.
            if (!Strings.isEmptyOrWhitespace(status)) {
                statusView.setText(status);
                statusView.setVisibility(View.VISIBLE);
            } else
                statusView.setVisibility(View.GONE);
            onlineStatusBubble.setVisibility(presence.isAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    void bind(PickerItem item, boolean selected) {
        titleView.setText(item.isGroup() ? item.getDisplayName() : item.getSubtitle());
        loadAvatar(item);

        // The adapter uses each row's layout as its view type, and RecyclerView reuses a holder
        // only for rows of the same type. A group holder therefore never shows contact state, so
        // this branch need not clear the presence views.
        if (!item.isGroup()) {
            updatePresence(item);
            updateBlockedIcon(item);
        } else {
            updateMucIcon(item);
        }
        checkBox.setChecked(selected);
        setClickListener(item);
    }
}
