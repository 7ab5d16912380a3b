/*
 * Carries a text message through WorkManager. The constructor stores the message content as text
 * and its resolved text as textLegacy. Both travel as Data strings alongside the base fields, and
 * fromWorkData restores them after readWorkData.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;

import com.cylevel.youchat.data.chat.MentionMessage;

public class TextMessageItem extends MessageItem< MentionMessage> {
    private String text;
    private String textLegacy;

    private TextMessageItem() {
    }


    public TextMessageItem(MentionMessage item) {
        super(item);
        // Two forms are kept: the raw content, and the text returned by getResolvedText.
        this.text = item.getContent();
        this.textLegacy = item.getResolvedText();
    }

    public static TextMessageItem fromWorkData(Data data) {
        TextMessageItem item = new TextMessageItem();
        item.readWorkData(data);
        item.text = data.getString(textKey);
        item.textLegacy = data.getString(textLegacyKey);

        return item;
    }


    @Override
    public Data toWorkData(Data.Builder builder) {
        writeWorkData(builder);
        builder.putString(textKey, text);
        builder.putString(textLegacyKey, textLegacy);
        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        // Recipient only, so a text item to r1 keys on r1 while a media item to r1 keys on r1m.
        return to ;
    }
}
