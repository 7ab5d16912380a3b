/*
 * Queues a status report for one message and has the StanzaItemFactory from WorkerProvider build
 * it into a stanza. The jid, message id and numeric status travel through work Data under the jid,
 * id and status keys, and StanzaSendWorker is named as the worker.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.messages.paging.WorkerProvider;

import org.jivesoftware.smack.packet.Stanza;

public class MessageStatusItem implements PipelineItem {

    private String jid;
    private String messageId;
    private int status;
    private StanzaItemFactory builder = WorkerProvider.getAttachmentWorker();

    private MessageStatusItem(){
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        MessageStatusItem item = new MessageStatusItem();
        item.jid = data.getString("jid");
        item.messageId = data.getString("id");
        // A missing status reads as 0. buildStanza returns no stanza for 0, since only 3 and 4
        // produce one.
        item.status = data.getInt("status", 0);
        return (T) item;
    }

    public static PipelineItem create(String jid, String messageId, int status) {
        MessageStatusItem item = new MessageStatusItem();
        item.jid = jid;
        item.messageId = messageId;
        item.status = status;
        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  dataBuilder) {
        dataBuilder.putString("itemType", PipelineItemType.MESSAGE_STATUS_SEND.name());
        dataBuilder.putString("jid", jid);
        dataBuilder.putString("id", messageId);
        dataBuilder.putInt("status", status);
        return dataBuilder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) StanzaSendWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the JID with an s suffix, e.g. bob@host gives bob@hosts.
        return jid +"s";
    }

    @Override
    public Stanza toStanza() {
        return builder.buildStanza(jid, messageId, status);
    }
}
