/*
 * Holds a JID and a push token for RegisterPushTokenWorker and sends no stanza of its own.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.jivesoftware.smack.packet.Stanza;

public class PushTokenItem implements PipelineItem {
    /**
     * Final fields set only in the constructor, so an item never changes after creation.
     */
    private final String jid;
    private final String token;

    public PushTokenItem(String jid, String token) {
        this.jid = jid;
        this.token = token;
    }

    public String getJid() {
        return jid;
    }

    public String getToken() {
        return token;
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        String jid = data.getString("yc:task:jid");
        String token = data.getString("yc:task:token");
        return (T) new PushTokenItem(jid, token);
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        // No itemType is written, so PipelineItemFactory.create returns null for this Data. Only
        // fromWorkData here reads the two yc:task keys back.
        builder.putString("yc:task:jid", jid);
        builder.putString("yc:task:token", token);
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) RegisterPushTokenWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the bare JID, with no suffix.
        return jid;
    }

    @Override
    public Stanza toStanza() {
        return null;
    }
}
