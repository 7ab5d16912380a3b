/*
 * Renders a group-chat headline row: the constructor registers this object as the binder of the
 * given view holder, and render picks an icon and decides whether to show a time beside the text
 * from the headline's event. Missed and ended group calls get their own left drawable plus the
 * formatted time of the item. Any other event clears the drawable and hides the time view. The
 * text always comes from the item's own description.
 */
package com.cylevel.youchat.muc.view.message;

import android.view.View;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.messages.ChatItemListener;
import com.cylevel.youchat.chat.messages.MessageAdapter;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;

import java.text.DateFormat;

public class CallEventHolder implements ChatItemListener {

    private MessageAdapter.MucHeadlineViewHolder holder;

    /**
     * One short-style, locale-dependent time format shared by every instance, so a call at 14:05
     * shows as "14:05" or "2:05 PM" depending on the device locale.
     */
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    public CallEventHolder(MessageAdapter.MucHeadlineViewHolder holder) {
        this.holder = holder;
        this.holder.setBinder(this);
    }

    public void render(MucHeadlineMessage item) {

        MucHeadlineExtension.Event event = item.getExtension().getEvent();
        if (MucHeadlineExtension.Event.GROUP_CALL_MISSED.equals(event)) {
            holder.headlineText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_group_call_missed, 0, 0, 0
            );

            String time = timeFormat.format(item.getDate());
            holder.headlineDataText.setText(time);
            holder.headlineDataText.setVisibility(View.VISIBLE);

            holder.headlineText.setText(item.describe(holder.itemView.getContext()));
        } else if (MucHeadlineExtension.Event.GROUP_CALL_ENDED.equals(event)) {
            holder.headlineText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_call_ended, 0, 0, 0
            );

            String time = timeFormat.format(item.getDate());
            holder.headlineDataText.setText(time);
            holder.headlineDataText.setVisibility(View.VISIBLE);

            holder.headlineText.setText(item.describe(holder.itemView.getContext()));
        } else {
            // Both the drawable and the time view are reset here because the same view holder may
            // earlier have shown a call event that set them.
            holder.headlineText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.headlineDataText.setVisibility(View.GONE);

            holder.headlineText.setText(item.describe(holder.itemView.getContext()));
        }
    }
}
