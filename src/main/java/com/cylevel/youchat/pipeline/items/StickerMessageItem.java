/*
 * Carries a sticker message through WorkManager by adding only the sticker id to the base fields.
 * The constructor takes that id from the message content, toWorkData writes it under sticker_id
 * after the base fields, and fromWorkData reads it back after readWorkData.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;

import com.cylevel.youchat.data.chat.StickerMessage;

public class StickerMessageItem extends MessageItem< StickerMessage> {
    private String stickerId;

    private StickerMessageItem() {
    }

    public StickerMessageItem(StickerMessage item) {
        super(item);
        stickerId = item.getContent().getId();
    }

    public static StickerMessageItem fromWorkData(Data data) {
        StickerMessageItem item = new StickerMessageItem();
        item.readWorkData(data);
        // A missing sticker_id leaves stickerId null.
        item.stickerId = data.getString(stickerIdKey);
        return item;
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        writeWorkData(builder);
        builder.putString(stickerIdKey, stickerId);
        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        // Recipient only, like the other non-media items.
        return to ;
    }
}
