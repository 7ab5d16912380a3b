/*
 * Binds one list row per past step-club game: its end date, the local member's place and steps,
 * and an expandable panel naming the first three players with their steps. Each row is filled from
 * the participants of its StepClubGame. Names come from VCardRepository and fall back to the
 * formatted member id while no contact is stored. StepHistoryFragment calls setItems with the
 * games. It calls findPositions with a member id to find the rows to refresh when that member's
 * contact loads. Tapping a row toggles its detail panel.
 */
package com.cylevel.youchat.stepclub.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.StepClubPlayer;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import org.jxmpp.util.XmppStringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StepsHistoryAdapter extends RecyclerView.Adapter<StepsHistoryAdapter.StepsHistoryViewHolder> {

    /**
     * Read once, when the adapter is made. Every row compares participants against this one value.
     */
    private final String localJid = AppPreferences.getInstance().getMemberId();
    /**
     * A single instance is shared by all rows.
     */
    private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    private List<StepClubGame> items = new ArrayList<>();

    StepsHistoryAdapter(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public StepsHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_steps_history_list, parent, false);
        return new StepsHistoryViewHolder(view);
    }

    /**
     * The text becomes the contact's name when the repository has one, and otherwise the formatted
     * XmppStringUtils.parseLocalpart(jid). The jid is built the same way StepHistoryFragment
     * builds it for contactRepository.request, so fetch asks for the same key that was preloaded.
     */
    private void bindName(String memberId, TextView textView) {
        Contact contact;
        final VCardRepository contactStore = VCardRepositoryProvider.getRepository();
        String jid = memberId;

        if (!XmppStringUtils.isBareJid(memberId)) {
            jid = XmppStringUtils.completeJidFrom(memberId, "youchat");
        }

        contact = contactStore.fetch(jid);

        final String name = contact == null ? StringUtils.formatMemberId(XmppStringUtils.parseLocalpart(jid)) : contact.getName();
        textView.setText(name);
    }

    @Override
    public void onBindViewHolder(final StepsHistoryViewHolder holder, final int position) {
        final StepClubGame game = items.get(position);

        holder.dateText.setText(dateFormat.format(game.getEndsAt()));

        // Every text is cleared first because row views are recycled. Without this, a game the
        // local member did not play, or one with fewer than three players, would keep values from
        // the last game bound to this view.
        holder.positionText.setText("");
        holder.stepsNumberText.setText("");
        holder.nameDetailedAText.setText("");
        holder.stepsDetailedAText.setText("");
        holder.nameDetailedBText.setText("");
        holder.stepsDetailedBText.setText("");
        holder.nameDetailedCText.setText("");
        holder.stepsDetailedCText.setText("");

        for (StepClubPlayer player : game.getParticipants()) {
            // Player positions are zero-based, so position 0 is passed to formatPosition as 1.
            if (localJid.equals(player.getMemberId())) {
                holder.positionText.setText(StringUtils.formatPosition(player.getPosition() + 1, holder.itemView.getContext
                        ()));
                holder.stepsNumberText.setText(String.valueOf(player.getSteps()));
            }

            // Only positions 0, 1 and 2 fill the detail panel; if two players share a position,
            // the later one wins. The formatted member id is set first, then bindName overwrites
            // it with the contact name or the formatted local part.
            if (player.getPosition() == 0) {
                holder.nameDetailedAText.setText(StringUtils.formatMemberId(player.getMemberId()));
                bindName(player.getMemberId(), holder.nameDetailedAText);
                holder.stepsDetailedAText.setText(String.valueOf(player.getSteps()));
            } else if (player.getPosition() == 1) {
                holder.nameDetailedBText.setText(StringUtils.formatMemberId(player.getMemberId()));
                bindName(player.getMemberId(), holder.nameDetailedBText);
                holder.stepsDetailedBText.setText(String.valueOf(player.getSteps()));
            } else if (player.getPosition() == 2) {
                holder.nameDetailedCText.setText(StringUtils.formatMemberId(player.getMemberId()));
                bindName(player.getMemberId(), holder.nameDetailedCText);
                holder.stepsDetailedCText.setText(String.valueOf(player.getSteps()));
            }
        }
    }

    /**
     * Copies the games into the adapter's own list and rebinds every row.
     */
    public void setItems(List<StepClubGame> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the row index of each game that has a player with exactly this member id. There is
     * one entry per matching player, so an index can repeat. indexOf gives the first game equal to
     * the matched one.
     */
    List<Integer> findPositions(String memberId) {
        List<Integer> result = new ArrayList<>();

        for (StepClubGame game : items) {
            for (StepClubPlayer player : game.getParticipants()) {
                if (player.getMemberId().equals(memberId)) {
                    result.add(items.indexOf(game));
                }
            }
        }

        return result;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Static, so it holds no reference to the adapter; the expand toggle is set up once per
     * inflated view.
     */
    static class StepsHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView positionText;
        TextView stepsNumberText;
        TextView nameDetailedAText;
        TextView stepsDetailedAText;
        TextView nameDetailedBText;
        TextView stepsDetailedBText;
        TextView nameDetailedCText;
        TextView stepsDetailedCText;

        StepsHistoryViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_textView);
            positionText = itemView.findViewById(R.id.steps_position_textView);
            stepsNumberText = itemView.findViewById(R.id.steps_number_textView);
            nameDetailedAText = itemView.findViewById(R.id.name_detailedA_textView);
            stepsDetailedAText = itemView.findViewById(R.id.steps_detailedA_textView);
            nameDetailedBText = itemView.findViewById(R.id.name_detailedB_textView);
            stepsDetailedBText = itemView.findViewById(R.id.steps_detailedB_textView);
            nameDetailedCText = itemView.findViewById(R.id.name_detailedC_textView);
            stepsDetailedCText = itemView.findViewById(R.id.steps_detailedC_textView);
            final ImageView expandButton = itemView.findViewById(R.id.expand_button_imageView);

            final View detailedLayout = itemView.findViewById(R.id.detailed_layout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles between the panel hidden with a down arrow and the panel shown with
                    // an up arrow.
                    if (detailedLayout.getVisibility() == View.VISIBLE) {
                        detailedLayout.setVisibility(View.GONE);
                        expandButton.setImageResource(R.drawable.ic_keyboard_arrow_down);
                    } else {
                        detailedLayout.setVisibility(View.VISIBLE);
                        expandButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                    }
                }
            });
        }
    }
}
