/*
 * Queues a presence of a given type to one JID and builds it as a Smack Presence for
 * StanzaSendWorker. The JID and the type name go through Data under the presence_to_jid and
 * presence_type keys.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class PresenceItem implements PipelineItem {

    private String toJid;
    private Presence.Type presenceType;

    /**
     * Returns null rather than throwing when the type is blank or cannot be parsed. toJid is not
     * checked and may be null.
     */
    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        PresenceItem item = new PresenceItem();
        item.toJid = data.getString("presence_to_jid");

        String typeName = data.getString("presence_type");
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(typeName)) {
            return null;
        }

        try {
            item.presenceType = Presence.Type.fromString(typeName);
        } catch (Exception e) {
            return null;
        }

        return (T) item;
    }

    public static PresenceItem create(String toJid, Presence.Type presenceType) {
        PresenceItem item = new PresenceItem();

        item.toJid = toJid;
        item.presenceType = presenceType;

        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.PRESENCE_SEND.name());
        builder.putString("presence_to_jid", toJid);
        // name() is the string that fromWorkData later parses with Presence.Type.fromString.
        builder.putString("presence_type", presenceType.name());

        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) StanzaSendWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the target JID with a c suffix.
        return toJid +"c";
    }

    @Override
    public Stanza toStanza() {
        Presence presence = new Presence(presenceType);
        // Only the type and recipient are set; no status, mode or priority is added.
        presence.setTo(toJid);

        return presence;
    }
}
