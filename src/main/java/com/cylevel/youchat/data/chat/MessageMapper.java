/*
 * Converts a stored chat record into the matching ChatMessage subclass by switching on its integer
 * type code. Each branch builds the message from the record's id, sender JID, receive date, group
 * id and room name, then copies the extra fields that kind needs. Unknown codes give null, which
 * loadFromRealm passes on. Several getters feed fields of other names, such as getFileUri becoming
 * the thread name and getErrorMessage the contact JID.
 */
package com.cylevel.youchat.data.chat;

import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.api.xmpp.packet.extensions.PayloadData;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;
import com.cylevel.youchat.message.MessagePart;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.UUID;

public class MessageMapper {

    public ChatMessage toMessage(com.cylevel.youchat.message.ChatMessage localMessage) {
        // UUID.fromString throws IllegalArgumentException on a malformed message id, and nothing
        // here catches it.
        switch (localMessage.getType()) {
            case 0: {
                // Constructor order is id, thread, date, sender, recipient, content. Every branch
                // therefore makes the record's sender JID the thread id and its group id the
                // sender, and every branch but 800 makes the room name the recipient.
                MentionMessage message = new MentionMessage(
                        UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        localMessage.getSubject() == null ? "<Message type error>" : localMessage.getSubject());

                message.setStatus(localMessage.getStatus());
                // Quoted preview feeds the text, raw payload the summary, and timestamp millis the
                // archive number.
                message.setText(localMessage.getQuotedPreview());
                message.setSummary(localMessage.getRawPayload());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                // Priority 1 marks the translation in progress, and 1000 or 1001 failed. 0 and 2 clear
                // both flags. Any other value leaves them as the constructor set them.
                switch (localMessage.getPriority()) {
                    case 0:
                        message.setTranslating(false);
                        message.setTranslationFailed(false);
                        break;
                    case 1:
                        message.setTranslating(true);
                        message.setTranslationFailed(false);
                        break;
                    case 2:
                        message.setTranslating(false);
                        message.setTranslationFailed(false);
                        break;
                    case 1000:
                    case 1001:
                        message.setTranslating(false);
                        message.setTranslationFailed(true);
                        break;
                }
                return message;
            }
            case 100: {
                // Only the payload is built; status, archive number and thread name keep their
                // defaults of 0, 0 and null.
                PayloadMessage message = new PayloadMessage(
                        UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        new PayloadData(localMessage.getNickname(), localMessage.getMucAffiliation()));
                return message;
            }
            case 200: {
                // The sticker code is read from the record's XML extension field.
                com.rockerhieu.emojicon.emoticon.Emoticon emoticon = new com.rockerhieu.emojicon.emoticon.Emoticon(localMessage.getXmlExtension(), "", "");
                StickerMessage message = new StickerMessage(
                        UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        emoticon);

                message.setStatus(localMessage.getStatus());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 300: {
                String jid = localMessage.getErrorMessage();
                // Same JID completion as the factory's contact branch; the contact name comes from
                // the pending reason.
                if (!org.jxmpp.util.XmppStringUtils.isBareJid(jid)) {
                    jid = org.jxmpp.util.XmppStringUtils.completeJidFrom(jid, "youchat");
                }
                ContactInfo contactInfo = new ContactInfo(jid, localMessage.getPendingReason());
                ContactCardMessage message = new ContactCardMessage(
                        UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        contactInfo);
                message.setStatus(localMessage.getStatus());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 400: {
                // Each stored part becomes one MediaItem in order; types 500 and 700 below repeat
                // this mapping exactly.
                RealmList<MessagePart> dbParts = localMessage.getMediaItems();
                ArrayList<MediaItem> parts = new ArrayList<>();
                for (MessagePart dbPart : dbParts) {
                    MediaItem item = new MediaItem(dbPart);
                    parts.add(item);
                }
                MediaGroupMessage message = new MediaGroupMessage(UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        parts);
                message.setStatus(localMessage.getStatus());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 500: {
                RealmList<MessagePart> dbParts = localMessage.getMediaItems();
                ArrayList<MediaItem> parts = new ArrayList<>();
                for (MessagePart dbPart : dbParts) {
                    MediaItem item = new MediaItem(dbPart);
                    parts.add(item);
                }
                MediaGroupMessage message = new MediaGroupMessage(UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        parts);
                message.setStatus(localMessage.getStatus());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 600: {
                ArrayList<MediaItem> parts = new ArrayList<>();
                // Type 600 takes only the first stored item, so the group always has one part.
                MediaItem item = new MediaItem(localMessage.getFirstMediaItem());
                parts.add(item);
                MediaGroupMessage message = new MediaGroupMessage(UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        parts);
                message.setStatus(localMessage.getStatus());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 700: {
                RealmList<MessagePart> dbParts = localMessage.getMediaItems();
                ArrayList<MediaItem> parts = new ArrayList<>();
                for (MessagePart dbPart : dbParts) {
                    MediaItem item = new MediaItem(dbPart);
                    parts.add(item);
                }
                MediaGroupMessage message = new MediaGroupMessage(UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        parts);
                message.setStatus(localMessage.getStatus());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 800: {
                // The headline is rebuilt from the record; the recipient is empty and no status or
                // archive number is copied.
                MucHeadlineExtension extension = MucHeadlineExtension.fromMessage(localMessage);
                MucHeadlineMessage message = new MucHeadlineMessage(UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        "",
                        extension);
                return message;
            }
            case 900: {
                // The attachment is rebuilt with the receive date as its date. This is the only
                // branch that sets an archive id, taken from the record body.
                FileAttachment attachment = FileAttachment.fromLocalRecord(localMessage.getLocalAttachment(), localMessage.getReceivedAt());
                FileMessage message = new FileMessage(UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        attachment);
                message.setStatus(localMessage.getStatus());
                message.setArchiveId(localMessage.getBody());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                message.setThreadName(localMessage.getFileUri());
                return message;
            }
            case 1000: {
                // Only the archive number is copied, so status stays 0 and the thread name null.
                ChatMessage message = new TextMessage(
                        UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        localMessage.getSubject());
                message.setArchiveNumber(localMessage.getTimestampMillis());
                return message;
            }
            case 1100: {
                ChatRoomInfo chatRoomInfo = ChatRoomInfo.fromProto(localMessage);
                CallMessage message = new CallMessage(
                        UUID.fromString(localMessage.getMessageId()),
                        localMessage.getSenderJid(),
                        localMessage.getReceivedAt(),
                        localMessage.getGroupId(),
                        localMessage.getRoomName(),
                        chatRoomInfo);
                message.setArchiveNumber(localMessage.getTimestampMillis());
                // The group flag is true when the record has at least one part; status is not
                // copied.
                message.setGroup(localMessage.getParts() != null && localMessage.getParts().size() > 0);
                return message;
            }
        }
        // Type codes with no case, including any not listed above, give null.
        return null;
    }

}
