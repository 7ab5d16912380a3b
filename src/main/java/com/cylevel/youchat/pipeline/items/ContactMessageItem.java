/*
 * Carries a contact card message through WorkManager. The constructor copies the base fields and
 * the card's local jid and name, and toWorkData stores them as strings. fromWorkData restores them
 * by the same keys, and the inherited getWorkerClass hands the item to PrivateMessageSendWorker.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;

import com.cylevel.youchat.data.chat.ContactCardMessage;

public class ContactMessageItem extends MessageItem< ContactCardMessage> {
    private String contactName;
    private String contactLocalJid;

    private ContactMessageItem() {
    }

    public static ContactMessageItem fromWorkData(Data data) {
        ContactMessageItem item = new ContactMessageItem();
        item.readWorkData(data);
        // Keys absent from the Data leave these fields null.
        item.contactLocalJid = data.getString(contactLocalJidKey);
        item.contactName = data.getString(contactNameKey);
                return item;
    }

    public ContactMessageItem(ContactCardMessage item) {
        super(item);
        contactLocalJid = item.getContent().getLocalJid();
        contactName = item.getContent().getName();
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        writeWorkData(builder);
        builder.putString(contactLocalJidKey, contactLocalJid);
        builder.putString(contactNameKey, contactName);

        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        // Non-media items key on the recipient alone, unlike media items, which add "m".
        return to ;
    }

}
