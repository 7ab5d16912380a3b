/*
 * Queues a message-delete event and turns it into a stanza through MessageBuilder. An item comes
 * from a DeleteRequest or from work Data written by toWorkData, and toStanza rebuilds a
 * DeleteRequest from the same fields. The round trip is DeleteRequest to item to Data to item to
 * DeleteRequest to stanza. The delete type is stored by enum name and the media ids as a string
 * array.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.send.MessageBuilder;
import com.cylevel.youchat.chat.domain.delete.DeleteType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;

public class MessageDeleteItem implements PipelineItem {
    private String messageId;
    private String chatId;
    private String archiveId;
    private String jid;
    private String sendTo;
    private DeleteType deleteType;
    /**
     * Stays empty when the stored Data has no media_list. fromDeleteRequest replaces it with the
     * request's recipients.
     */
    private List<String> mediaIds = new ArrayList<>();
    /**
     * Per-item builder, used only by toStanza.
     */
    private MessageBuilder stanzaBuilder = new MessageBuilder();

    public MessageDeleteItem() {
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        MessageDeleteItem item = new MessageDeleteItem();
        item.messageId = data.getString("message_id");
        item.chatId = data.getString("chat_id");
        item.archiveId = data.getString("archive_id");
        item.jid = data.getString("jid");
        item.sendTo = data.getString("send_to");

        String delType = data.getString("delete_type");
        // valueOf needs the exact enum name that toWorkData writes. A missing key (null) or an
        // unknown name throws instead of giving an item.
        item.deleteType = DeleteType.valueOf(delType);

        String[] mediaList = data.getStringArray("media_list");
        if(mediaList != null){
            // Arrays.asList gives a fixed-size list backed by the array, so elements can be
            // replaced but not added or removed.
            item.mediaIds =  Arrays.asList(mediaList);
        }

        return (T) item;
    }

    public static MessageDeleteItem fromDeleteRequest(DeleteRequest deleteRequest) {
        MessageDeleteItem item = new MessageDeleteItem();
        item.messageId = deleteRequest.getMessageId();
        item.chatId = deleteRequest.getChatId();
        // The request's sender id is stored as archiveId and handed back as the sender id in
        // toStanza, and the owner id becomes jid.
        item.archiveId = deleteRequest.getSenderId();
        item.jid = deleteRequest.getOwnerId();
        item.sendTo = deleteRequest.getSendTo();
        item.deleteType = deleteRequest.getDeleteType();

        // WITH_PRIVILEGE is stored as GROUP, so neither the saved Data nor the rebuilt request
        // carries WITH_PRIVILEGE from this path.
        if(item.deleteType == DeleteType.WITH_PRIVILEGE) {
            item.deleteType = DeleteType.GROUP;
        }

        item.mediaIds = deleteRequest.getRecipients();

        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.DELETE_EVENT_SEND.name());
        builder.putString("message_id", messageId);
        builder.putString("chat_id", chatId);
        builder.putString("archive_id", archiveId);
        builder.putString("jid", jid);
        builder.putString("send_to", sendTo);
        builder.putString("delete_type", deleteType.name());
        builder.putStringArray("media_list", mediaIds.toArray(new String[0]));
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) StanzaSendWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the owner JID alone, with no suffix, so all delete items of one owner share it.
        return this.jid;
    }

    @Override
    public Stanza toStanza() {
        DeleteRequest.Builder builder = new DeleteRequest.Builder();
        builder.withOwnerId(jid);
        builder.withSendTo(sendTo);
        builder.withMessageId(messageId);
        builder.withSenderId(archiveId);
        builder.withChatId(chatId);
        builder.withDeleteType(deleteType);
        builder.withRecipients(mediaIds);
        // The rebuilt request mirrors fromDeleteRequest field for field, with the GROUP
        // substitution already applied.
        DeleteRequest request = builder.build();
        return stanzaBuilder.build(request);
    }
}
