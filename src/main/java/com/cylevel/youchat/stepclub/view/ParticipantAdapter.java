/*
 * Shows a ranked list of step-club players in a RecyclerView, one row per entry of participants in
 * list order, with rank, display name, avatar, coin amount and step count. setItems replaces the
 * list and records where the local member, matched against the AppPreferences member id, sits.
 * onBindViewHolder then measures every other row's steps against a reference: that member's count,
 * or topSteps when larger. It draws each gap as a number with a coloured arrow. Names and avatars
 * come from the VCardRepository taken in the constructor, keyed by a bare jid built from each
 * member id. setShowDiff turns the gap, rank and step columns on or off for rows bound afterwards.
 */
package com.cylevel.youchat.stepclub.view;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import org.jxmpp.util.XmppStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {

    private List<StepClubPlayer> participants = new ArrayList<>();
    private VCardRepository contactStore;
    private boolean showDiff = true;
    /**
     * Index of the local member in participants, set by setItems. onBindViewHolder reads
     * participants.get(currentPosition) when showDiff is on, so it must lie inside the list
     * whenever a row is bound that way.
     */
    private int currentPosition;
    /**
     * Combined with the local member's steps through Math.max; the larger value is the reference
     * for every gap and for the local row's own step count.
     */
    private long topSteps;

    ParticipantAdapter() {
        contactStore = VCardRepositoryProvider.getRepository();
    }

    

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_steps_participant, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ParticipantViewHolder holder, int position) {
        StepClubPlayer player = participants.get(position);

        // Rank is one-based: position 0 shows 1.
        holder.positionText.setText(String.valueOf(position + 1));
        holder.nameText.setText(StringUtils.formatMemberId(player.getMemberId()));

        Contact contact;
        // A member id that is already a bare jid is used as is; otherwise the domain youchat is
        // added, so member123 becomes member123@youchat. StepHistoryFragment requests contacts
        // with the same key.
        String jid =  XmppStringUtils.isBareJid(player.getMemberId()) ? player.getMemberId() :
                XmppStringUtils.completeJidFrom(player.getMemberId(), "youchat");
        contact = contactStore.fetch(jid);

        // With no stored contact, the formatted local part of the jid replaces the text set above,
        // and the placeholder avatar is shown.
        if (contact == null) {
            holder.nameText.setText(StringUtils.formatMemberId(XmppStringUtils.parseLocalpart(jid)));
            holder.avatarImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
        } else {
            holder.nameText.setText(contact.getName());

            String photoPath = contact.getAvatarPath();

            // A local file at the stored path wins. If the path is set but the file is gone, the
            // avatar URL is loaded with the placeholder shown meanwhile. Every other case sets the
            // placeholder directly.
            if (!Strings.isEmptyOrWhitespace(photoPath)) {
                File file = new File(photoPath);

                BitmapRequestBuilder request;
                if (!file.exists()) {
                    if (!Strings.isEmptyOrWhitespace(contact.getAvatarUrl())) {
                        BitmapRequestBuilder thumbnailRequest = Glide.with(holder.avatarImage.getContext())
                            .load(contact.getAvatarUrl()).asBitmap();
                        thumbnailRequest.placeholder(R.drawable.ic_contact_placeholder_avatar);
                        thumbnailRequest.into(holder.avatarImage);
                    } else {
                        holder.avatarImage.setImageResource(R.drawable
                                .ic_contact_placeholder_avatar);
                    }
                } else {
                    request = Glide.with(holder.itemView.getContext())
                            .load(file).asBitmap();
                    request.dontAnimate();
                    // The file's last-modified time is part of the cache signature, so a new image
                    // written to the same path is loaded again rather than served from Glide's
                    // cache.
                    request.signature(new MediaStoreSignature(".jpg", file.lastModified(), 1));
                    request.into(holder.avatarImage);
                }
            } else {
                holder.avatarImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            }

        }

        // INVISIBLE rather than GONE keeps the coin column's space, so rows line up whether or not
        // a player has coins.
        if (player.getAbeyAmount() > 0) {
            holder.coinsText.setVisibility(View.VISIBLE);
            holder.coinsImage.setVisibility(View.VISIBLE);
            holder.coinsText.setText(String.valueOf(player.getAbeyAmount()));
        } else {
            holder.coinsText.setVisibility(View.INVISIBLE);
            holder.coinsImage.setVisibility(View.INVISIBLE);
        }

        if (showDiff) {
            Resources resources = holder.arrowImage.getContext().getResources();

            // Rows above the local member: gap = their steps minus the reference. Example:
            // reference 5000 and a row with 6200 gives 1200, shown with a red up arrow as the
            // steps still needed. A negative gap shows its absolute value with a green down arrow.
            // The long difference is cast to int.
            if (position < currentPosition) {
                long maxSteps = Math.max(topSteps, participants.get(currentPosition).getSteps());
                int requiredSteps = (int) (participants.get(position).getSteps() - maxSteps);

                // Equal step counts hide both the arrow and the number.
                if (requiredSteps == 0) {
                    holder.arrowImage.setVisibility(View.INVISIBLE);
                    holder.diffText.setVisibility(View.INVISIBLE);
                } else {
                    holder.diffText.setVisibility(View.VISIBLE);
                    if (requiredSteps <= 0) {
                        holder.diffText.setText(String.valueOf(Math.abs(requiredSteps)));
                        holder.arrowImage.setVisibility(View.VISIBLE);
                        holder.arrowImage.setImageResource(R.drawable.ic_keyboard_arrow_down);
                        holder.arrowImage.setColorFilter(resources.getColor(android.R.color
                                .holo_green_light));
                    } else {
                        holder.diffText.setText(String.valueOf(requiredSteps));
                        holder.arrowImage.setVisibility(View.VISIBLE);
                        holder.arrowImage.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                        holder.arrowImage.setColorFilter(resources.getColor(android.R.color
                                .holo_red_light));
                    }
                }
            } else if (position == currentPosition) {
                // The local member's own row never shows a gap.
                holder.diffText.setVisibility(View.INVISIBLE);
                holder.arrowImage.setVisibility(View.INVISIBLE);
            } else {
                // Rows below the local member: gap = the reference minus their steps. Example:
                // reference 5000 and a row with 4100 gives 900, shown with a green down arrow as
                // the lead held. If that row has more steps, the absolute value gets a red up
                // arrow.
                holder.diffText.setVisibility(View.VISIBLE);
                long maxSteps = Math.max(topSteps, participants.get(currentPosition).getSteps());
                int requiredSteps = (int) (maxSteps - participants.get(position).getSteps());

                if (requiredSteps == 0) {
                    holder.arrowImage.setVisibility(View.INVISIBLE);
                    holder.diffText.setVisibility(View.INVISIBLE);
                } else {
                    holder.diffText.setVisibility(View.VISIBLE);
                    if (requiredSteps > 0) {
                        holder.diffText.setText(String.valueOf(requiredSteps));
                        holder.arrowImage.setVisibility(View.VISIBLE);
                        holder.arrowImage.setImageResource(R.drawable.ic_keyboard_arrow_down);
                        holder.arrowImage.setColorFilter(resources.getColor(android.R.color
                                .holo_green_light));
                    } else {
                        holder.diffText.setText(String.valueOf(Math.abs(requiredSteps)));
                        holder.arrowImage.setVisibility(View.VISIBLE);
                        holder.arrowImage.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                        holder.arrowImage.setColorFilter(resources.getColor(android.R.color
                                .holo_red_light));
                    }
                }
            }

            holder.stepsCountText.setVisibility(View.VISIBLE);
            holder.positionText.setVisibility(View.VISIBLE);
            holder.stepsIconImage.setVisibility(View.VISIBLE);
            holder.positionText.setVisibility(View.VISIBLE);
        } else {
            // With showDiff off, INVISIBLE hides the gap, rank and step columns while keeping
            // their space.
            holder.arrowImage.setVisibility(View.INVISIBLE);
            holder.diffText.setVisibility(View.INVISIBLE);
            holder.stepsCountText.setVisibility(View.INVISIBLE);
            holder.positionText.setVisibility(View.INVISIBLE);
            holder.stepsIconImage.setVisibility(View.INVISIBLE);
            holder.positionText.setVisibility(View.INVISIBLE);
        }

        // Only the local member's row shows max(topSteps, steps), so it matches the reference used
        // for the gaps; other rows show their own count.
        holder.stepsCountText.setText(String.valueOf(position == currentPosition ? Math.max(topSteps,
                player.getSteps()) : player.getSteps()));
    }

    /**
     * Returns the index of the first player whose member id equals memberId exactly, or -1 when
     * none does. The id is compared as given, with no jid completion.
     */
    int indexOfParticipant(String memberId) {
        for (StepClubPlayer player : participants) {
            if (player.getMemberId().equals(memberId)) {
                return participants.indexOf(player);
            }
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    public void setItems(List<StepClubPlayer> items) {

        // The local member is looked up in the new items before they replace the list. Only the
        // first match counts, and with no match currentPosition keeps its previous value (0 at
        // first).
        for (int i = 0; i < items.size(); i++) {
            if (AppPreferences.getInstance().getMemberId().equals(items.get(i).getMemberId
                    ())) {
                this.currentPosition = i;
                break;
            }
        }

        // The items are copied into the adapter's own list, so later changes to the caller's list
        // are not seen until setItems is called again.
        this.participants.clear();
        this.participants.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Looks the row's views up once per inflated layout, so binding does not search the hierarchy
     * again.
     */
    class ParticipantViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView avatarImage;
        ImageView stepsIconImage;
        TextView stepsCountText;
        TextView positionText;
        TextView diffText;
        TextView coinsText;
        ImageView coinsImage;
        ImageView arrowImage;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.participant_name_textView);
            avatarImage = itemView.findViewById(R.id.participant_avatar_imaveView);
            stepsIconImage = itemView.findViewById(R.id.steps_icon_imageView);
            stepsCountText = itemView.findViewById(R.id.steps_count_textView);
            positionText = itemView.findViewById(R.id.position_number_textView);
            coinsText = itemView.findViewById(R.id.coins_textView);
            coinsImage = itemView.findViewById(R.id.coins_imageView);
            arrowImage = itemView.findViewById(R.id.arrow_imageView);
            diffText = itemView.findViewById(R.id.diff_textView);
        }
    }

    void setShowDiff(boolean showDiff) {
        this.showDiff = showDiff;
    }

    @Override
    public long getItemId(int position) {
        // Derived from the member id's hash, so a member keeps the same id across setItems calls;
        // two different ids can still share a hash.
        return participants.get(position).getMemberId().hashCode();
    }

}
