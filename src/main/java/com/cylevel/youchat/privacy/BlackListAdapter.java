/*
 * Shows a RecyclerView list of member ids as blocked contacts, each row with a name, an avatar and
 * a delete icon. A row first shows a loading label and a placeholder, then fills in the name and
 * avatar once the vCard repository knows the contact. The delete icon works only while delete mode
 * is on. Tapping it swaps the icon for a progress bar, turns delete mode off for every row and
 * hands the member id to the callback supplied at construction. setItems and setDeleteMode both
 * rebind the whole list.
 */
package com.cylevel.youchat.privacy;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import android.arch.core.util.Function;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.BlackListViewHolder> {

    private List<String> items = new ArrayList<>();
    /**
     * When false, each row's delete icon is disabled and greyed. It is read at bind time, so a
     * change needs a rebind to show.
     */
    private boolean deleteMode;
    /**
     * Receives the member id of the row whose delete icon was tapped; its return value is ignored.
     */
    private Function<String, Void> deleteCallback;

    BlackListAdapter(Function<String, Void> deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @Override
    public BlackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.black_list_item, parent, false);
        return new BlackListViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BlackListViewHolder holder, int position) {
        String memberId = items.get(position);
        // Holders are recycled, so every bound view is reset here before the lookup; otherwise a
        // row could keep the previous member's name, avatar or progress state.
        holder.nameView.setText(R.string.action_loading);
        holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);

        holder.deleteView.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);

        holder.deleteView.setEnabled(deleteMode);
        if (holder.deleteView.isEnabled()) {
            holder.deleteView.setColorFilter(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimary));
        }
        else {
            holder.deleteView.setColorFilter(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.black_12));
        }
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.deleteView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Turning delete mode off here blocks further taps on any row until the caller
                // turns it back on.
                setDeleteMode(false);
                deleteCallback.apply(memberId);
            }
        });

        Contact contact = VCardRepositoryProvider.getRepository().getContact(memberId);
        // An unknown contact keeps the loading label and placeholder avatar set above.
        if (contact == null) {
            return;
        }

        holder.nameView.setText(contact.getName());
        String photoPath = contact.getAvatarPath();
        if (Strings.isEmptyOrWhitespace(photoPath) || !new File(photoPath).exists()) {
            holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }

        File photoFile = new File(photoPath);
        com.bumptech.glide.BitmapRequestBuilder requestBuilder = Glide.with(holder.itemView.getContext())
                .load(photoFile)
                .asBitmap();
        requestBuilder.dontAnimate();
        // Keying the cache on the file's last-modified time makes Glide reload a photo replaced at
        // the same path instead of reusing the cached bitmap.
        requestBuilder.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg",
                photoFile.lastModified(), 1));
        requestBuilder.into(holder.avatarView);
    }

    public void setItems(List<String> items) {
        // Copies the ids into the adapter's own list, so later changes to the caller's list do not
        // show until setItems is called again.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    static class BlackListViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        CircleImageView avatarView;
        ImageView deleteView;
        ProgressBar progressBar;

        BlackListViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.black_list_item_text);
            avatarView = (CircleImageView) itemView.findViewById(R.id.black_list_item_avatar);
            deleteView = (ImageView) itemView.findViewById(R.id.black_list_item_delete_view);
            progressBar = (ProgressBar) itemView.findViewById(R.id.black_list_item_progress_bar);
        }
    }
}
