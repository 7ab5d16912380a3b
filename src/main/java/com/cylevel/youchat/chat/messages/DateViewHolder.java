/*
 * Shows a date headline in the chat list: the holder registers itself as its headline view's
 * binder, and setDate writes the date in the default locale's default date style.
 */
package com.cylevel.youchat.chat.messages;

import java.text.DateFormat;
import java.util.Date;

public class DateViewHolder implements ChatItemListener {

    private MessageAdapter.ChatHeadlineViewHolder binding;

    public DateViewHolder(MessageAdapter.ChatHeadlineViewHolder binding) {
        this.binding = binding;
        this.binding.setBinder(this);
    }

    public void setDate(Date date) {
        DateFormat dateInstance = DateFormat.getDateInstance();
        String dateText = dateInstance.format(date);
        binding.headlineText.setText(dateText);
    }
}
