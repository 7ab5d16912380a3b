/*
 * Queues an update of one JID's vCard for UpdateThisVCardWorker. Only the JID is stored, under the
 * jid key, and no stanza is sent.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.jivesoftware.smack.packet.Stanza;

public class UpdateThisVCardItem implements PipelineItem {

    private String jid;

    private UpdateThisVCardItem() {
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        UpdateThisVCardItem item = new UpdateThisVCardItem();
        item.jid = data.getString("jid");
        return (T) item;
    }

    public static UpdateThisVCardItem create(String jid) {
        UpdateThisVCardItem item = new UpdateThisVCardItem();
        item.jid = jid;
        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.UPDATE_THIS_VCARD.name());
        builder.putString("jid", jid);
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) UpdateThisVCardWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the JID with a c suffix, e.g. me@host gives me@hostc.
        return jid +"c";
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    public String getJid() {
        return jid;
    }
}
