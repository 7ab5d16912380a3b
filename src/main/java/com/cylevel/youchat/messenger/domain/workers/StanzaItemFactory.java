/*
 * Turns chat messages and queued Data into pipeline items and Smack stanzas. The create*Item
 * methods pick an item class from the message type and cast the chat message to the subtype that
 * class takes. buildMessage assembles an outgoing chat or group message from the keys a
 * MessageItem stores in Data, with the payload extension made by the wrapped StanzaFactory.
 * buildStanza makes the status stanzas that MessageStatusItem sends. The StanzaFactory, set once
 * in create, is the only state.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;

import com.cylevel.youchat.api.client.stanza.extensions.ApiMessageHelper;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.chat.send.extensions.SelfDisplayExtension;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.messenger.data.stanzaFactory.MessageType;
import com.cylevel.youchat.messenger.data.stanzaFactory.StanzaBase;
import com.cylevel.youchat.messenger.data.stanzaFactory.StanzaFactory;
import com.cylevel.youchat.messenger.data.stanzaFactory.TextStanza;
import com.cylevel.youchat.pipeline.items.AudioMessageItem;
import com.cylevel.youchat.pipeline.items.CompressImageItem;
import com.cylevel.youchat.pipeline.items.CompressVideoItem;
import com.cylevel.youchat.pipeline.items.ContactMessageItem;
import com.cylevel.youchat.pipeline.items.FileMessageItem;
import com.cylevel.youchat.pipeline.items.ImageMessageItem;
import com.cylevel.youchat.pipeline.items.LocalVideoDuplicateItem;
import com.cylevel.youchat.pipeline.items.LocationMessageItem;
import com.cylevel.youchat.pipeline.items.MessageItem;
import com.cylevel.youchat.pipeline.items.StickerMessageItem;
import com.cylevel.youchat.pipeline.items.TextMessageItem;
import com.cylevel.youchat.pipeline.items.VideoMessageItem;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class StanzaItemFactory {

    /**
     * Set only by create; buildMessage is its sole user.
     */
    private StanzaFactory stanzaFactory;

    private StanzaItemFactory() {
    }

    public static StanzaItemFactory create(StanzaFactory stanzaFactory) {
        StanzaItemFactory stanzaItemFactory = new StanzaItemFactory();
        stanzaItemFactory.stanzaFactory = stanzaFactory;
        return stanzaItemFactory;
    }

    /**
     * Only IMAGE and VIDEO messages have a compress step. Any other type throws
     * IllegalArgumentException, so callers must check the type first.
     */
    public PipelineItem createCompressItem(ChatMessage chatMessage) {
        MessageType mType = MessageType.valueOf(chatMessage);

        switch (mType) {
            case IMAGE: {
                return CompressImageItem.fromChat((MediaGroupMessage) chatMessage);
            }
            case VIDEO: {
                return CompressVideoItem.fromChat((MediaGroupMessage) chatMessage);
            }
            default:
                throw new IllegalArgumentException("Unsupported message type for compress");
        }
    }

    /**
     * The message type key must hold a MessageType name. A blank value throws
     * IllegalStateException, and an unknown name makes valueOf throw IllegalArgumentException.
     */
    Message buildMessage(Data  data, String id){
        String typeName = data.getString(MessageItem.messageTypeKey);
        if(com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(typeName)){
            throw new IllegalStateException("Message type cannot be empty");
        }

        MessageType mType = MessageType.valueOf(typeName);
        StanzaBase messageExtension;

        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        // The chat item key must hold a ChatType name. Chat types other than PRIVATE and MUC leave
        // the message type at Smack's default.
        ChatType chatType = ChatType.valueOf(data.getString(MessageItem.chatItemKey));
        if(chatType == ChatType.PRIVATE){
            message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            // Only private chats request a delivery receipt; group messages carry none.
            DeliveryReceiptRequest.addTo(message);
        }else if(chatType == ChatType.MUC){
            message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
        }

        message.setFrom(data.getString(MessageItem.fromKey));
        message.setTo(data.getString(MessageItem.toKey));
        message.setThread(data.getString(MessageItem.threadIdKey));

        try {
            // The payload extension is built from the same Data and the id passed in. An
            // IllegalStateException from it propagates to the caller unchanged.
            messageExtension = stanzaFactory.createStanza(mType, data, id);
        } catch (IllegalStateException e){
            throw e;
        }
        message.addExtension(messageExtension);

        // Text messages carry the text twice: the legacy text as the plain body and the newer text
        // inside a TextStanza extension.
        if(mType == MessageType.TEXT){
            message.setBody(data.getString(MessageItem.textLegacyKey));
            TextStanza textStanza = new TextStanza(data.getString(MessageItem.textKey));
            message.addExtension(textStanza);
        }
        // ApiMessageHelper is added last to every message, after the payload and any text
        // extension.
        message.addExtension( new ApiMessageHelper() );
        return message;
    }

    /**
     * Builds a chat-type message to jid for a status code. Only 4 and 3 give a stanza; any other
     * value, e.g. the default 0 from MessageStatusItem, gives null.
     */
    Stanza buildStanza(String jid, String id, int status) {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(jid, org.jivesoftware.smack.packet.Message.Type.chat);
        // prepare runs before any status extension is added.
        ApiMessageHelper.prepare(message);
        switch (status) {
            case 4 : {
                message.addExtension(new ApiXmppProviderRegistrar(id));
                // A timed message shown: its sender deletes its copy when this one goes, in the
                // seconds left (rounded up).
                MessageSnapshot deletion = ServiceHolder.getDeleteScheduler().findScheduled(id);
                if (deletion != null) {
                    // Worked numbers: with the deletion timestamp 10,500 ms ahead, (10500 + 999) /
                    // 1000 gives 11 seconds; exactly 10,000 ms ahead gives 10.
                    message.addExtension(new SelfDisplayExtension(id, (deletion.getTimestamp().getTime() - new Date().getTime() + 999) / 1000));
                }
                return message;
            }
            case 3:
                // Status 3 sends a delivery receipt for the id and marks the message private, so
                // message carbons do not copy it to the sender's other clients.
                message.addExtension(new DeliveryReceipt(id));
                CarbonExtension.Private.addTo(message);
                return message;
            default:
                return null;
        }
    }

    /**
     * Only VIDEO gives an item, a LocalVideoDuplicateItem. Every other type gives null rather than
     * throwing, unlike the other create methods.
     */
    public PipelineItem createVideoItem(ChatMessage chatMessage) {
        MessageType mType = MessageType.valueOf(chatMessage);
        switch (mType) {
            case VIDEO:
                return LocalVideoDuplicateItem.fromChat((MediaGroupMessage) chatMessage);
        }
        return null;
    }

    /**
     * Each type needs the matching chat message subclass, e.g. TEXT needs a MentionMessage and
     * STICKER a StickerMessage, and a mismatched object throws ClassCastException. Types without a
     * case throw IllegalArgumentException.
     */
    public PipelineItem createContentItem(ChatMessage chatType) {
        MessageType mType = MessageType.valueOf(chatType);

        switch (mType) {
            case TEXT:
                return new TextMessageItem((MentionMessage) chatType);
            case IMAGE:
                return ImageMessageItem.fromChat((MediaGroupMessage) chatType);
            case VIDEO:
                return VideoMessageItem.fromChat((MediaGroupMessage) chatType);
            case AUDIO:
                return new AudioMessageItem((MediaGroupMessage) chatType);
            case STICKER:
                return new StickerMessageItem((StickerMessage) chatType);
            case FILE:
                return new FileMessageItem((FileMessage) chatType);
            case CONTACT:
                return new ContactMessageItem((ContactCardMessage) chatType);
            // LOCATION is read from a MediaGroupMessage, the same subtype that image, video and
            // audio use.
            case LOCATION:
                return new LocationMessageItem((MediaGroupMessage) chatType);
            default:
                throw new IllegalArgumentException("Unsupported message type");
        }
    }
}
