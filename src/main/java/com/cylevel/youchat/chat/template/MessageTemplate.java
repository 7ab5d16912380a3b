/*
 * Holds a keyed message template with its text and date, and produces display text by replacing
 * mention placeholders. getResolvedText runs expandPlaceholders over the stored text. Each
 * placeholder found is passed to Mention.parse, and when parsing succeeds, its display name
 * replaces the placeholder.
 */
package com.cylevel.youchat.chat.template;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.chat.mentions.Mention;

import java.util.Date;

public class MessageTemplate {

    private String key;
    private String text;
    private Date date;


    public MessageTemplate(String key, String message, Date date) {
        this.key = key;
        this.text = message;
        this.date = date;
    }

    private String expandPlaceholders(String msg) {
        if (msg == null) return "";
        if (Strings.isEmptyOrWhitespace(msg)) {
            return msg;
        } else {
            final int start = msg.indexOf("{{@");
            final int mid = msg.indexOf("},{@", start);
            final int end = msg.indexOf("}}", mid);

            if (start != -1 && end != -1 && mid != -1) {
                if (mid <= start) {
                    return msg;
                }
                // end + 2 includes both closing braces in the placeholder.
                String plchldr = msg.substring(start, end + 2);

                Mention mention = Mention.parse(plchldr);
                if (mention != null) {
                    // String.replace changes every occurrence of the placeholder, not only the
                    // first.
                    msg = msg.replace(plchldr, mention.getDisplayName());
                    msg = expandPlaceholders(msg);
                } else {
                    // Only the remainder is scanned, so the same unparsable placeholder is not
                    // found again and the recursion ends.
                    msg = msg.substring(0, end + 2) + expandPlaceholders(msg.substring(end + 2));
                }
            }
            return msg;
        }
    }


    public String getKey() {
        return key;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getResolvedText() {
        return expandPlaceholders(getText());
    }

}
