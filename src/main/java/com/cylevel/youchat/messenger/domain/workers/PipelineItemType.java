package com.cylevel.youchat.messenger.domain.workers;

/**
 * Declares thirteen constants with no fields or methods. ordinal() follows declaration order, so
 * inserting or reordering constants changes it.
 */
public enum PipelineItemType {

    MESSAGE_SEND,
    MESSAGE_STATUS_SEND,
    CONTACT_SET,
    PRESENCE_SEND,
    DELETE_EVENT_SEND,
    DUPLICATE_MEDIA,
    TICKET_ACT,
    UPDATE_THIS_VCARD,
    UPLOAD_CONTACTS,
    DOWNLOAD_DEFAULT_STICKERS,
    UPDATE_MUC_VCARD,
    SUPPORT_SYNC,
    PRIVATE_CALL_END

}
