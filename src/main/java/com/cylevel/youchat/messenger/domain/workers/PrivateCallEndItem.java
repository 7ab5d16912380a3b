/*
 * Queues the end of a private call and builds the call-end message for PrivateCallEventsWorker,
 * unlike most items here, which use StanzaSendWorker. The session id, sender and recipient go
 * through Data under the session_id, from and to keys.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.api.xmpp.calls.extension.message.EndExtension;

import org.jivesoftware.smack.packet.Stanza;

public class PrivateCallEndItem implements PipelineItem {
    private String sessionId;
    private String from;
    private String to;

    public PrivateCallEndItem() {
    }

    public static <T extends PipelineItem> T fromWorkData(Data data) {
        PrivateCallEndItem item = new PrivateCallEndItem();
        item.sessionId = data.getString("session_id");
        item.from = data.getString("from");
        item.to = data.getString("to");
        return (T)item;
    }

    public static PrivateCallEndItem create(String sessionId, String from, String to) {
        PrivateCallEndItem item = new PrivateCallEndItem();
        item.sessionId = sessionId;
        item.from = from;
        item.to = to;
        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.PRIVATE_CALL_END.name());
        // Strings are stored as given, nulls included, and fromWorkData reads a missing key back
        // as null.
        builder.putString("session_id", sessionId);
        builder.putString("from", from);
        builder.putString("to", to);
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) PrivateCallEventsWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Keyed by session id alone, so items for different sessions never share a key, while
        // repeated ends of one session do.
        return this.sessionId;
    }

    @Override
    public Stanza toStanza() {
        // The sender is set after creation because EndExtension.createMessage takes only the
        // recipient and session.
        Stanza packet =  EndExtension.createMessage(to, sessionId);
        packet.setFrom(from);
        return packet;
    }
}
