/*
 * Rebuilds a queued item from work Data by reading its itemType key and passing the Data to the
 * static reader of the matching class.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;

import com.cylevel.youchat.pipeline.items.MessageItem;

public final class PipelineItemFactory {

    public static <T extends PipelineItem> T create(Data  data){
        String type = data.getString("itemType");

        // A null, empty or blank itemType gives null, so such Data, e.g. what PushTokenItem
        // writes, is never turned into an item here.
        if(com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(type)){
            return null;
        }

        // valueOf throws IllegalArgumentException for a name with no enum constant, so only names
        // written by the toWorkData methods should reach it.
        PipelineItemType itemType = PipelineItemType.valueOf(type);
        switch (itemType){
            case MESSAGE_SEND:
                // The casts are unchecked: a caller expecting a different type from the one built
                // gets a ClassCastException where it uses the result.
                return (T)MessageItem.createFromWorkData(data);

            case MESSAGE_STATUS_SEND:
                return (T)MessageStatusItem.fromWorkData(data);

            case CONTACT_SET:
                return (T)ContactSetItem.fromWorkData(data);

            case PRESENCE_SEND:
                return (T) PresenceItem.fromWorkData(data);

            case DELETE_EVENT_SEND:
                return (T)MessageDeleteItem.fromWorkData(data);

            case DUPLICATE_MEDIA:
                return (T) DuplicateMediaPipelineItem.fromData(data);

            case TICKET_ACT:
                return (T) TicketActPipelineItem.fromData(data);

            case UPDATE_THIS_VCARD:
                return (T) UpdateThisVCardItem.fromWorkData(data);

            case UPLOAD_CONTACTS:
                return (T)UploadContactsItem.fromWorkData(data);

            case DOWNLOAD_DEFAULT_STICKERS:
                return (T)StickerDownloadPipelineItem.fromData(data);

            case UPDATE_MUC_VCARD:
                return (T)UpdateMucVCardItem.fromWorkData(data);

            case SUPPORT_SYNC:
                return (T)SupportSyncItem.fromWorkData(data);

            case PRIVATE_CALL_END:
                return (T)PrivateCallEndItem.fromWorkData(data);

            // Enum constants not listed above give null. Some readers can also return null, e.g.
            // PresenceItem.fromWorkData when the type is bad.
            default:
                return null;
        }
    }

}
