/*
 * Carries a roster change for one contact, its JID and alias, through the work queue and turns it
 * into an XMPP roster set request. Items come from create, or fromWorkData rebuilds them from the
 * contact_jid and contact_alias keys that toWorkData writes, and StanzaSendWorker is named as the
 * worker. toStanza reads the roster from the manager that RosterHolder supplies. It either builds
 * a roster IQ of type set or, while no roster exists, queues the item again.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.manager.RosterManager;
import com.cylevel.youchat.messages.paging.WorkerProvider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public class ContactSetItem implements PipelineItem {

    private String contactJid;
    private String contactAlias;
    /**
     * Static, so every instance shares one manager. Each constructor call reassigns it from
     * RosterHolder, so toStanza uses the value fetched most recently.
     */
    private static RosterManager rosterManager;

    private ContactSetItem() {
        rosterManager = RosterHolder.getRosterManager();
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        ContactSetItem item = new ContactSetItem();
        item.contactJid = data.getString("contact_jid");
        item.contactAlias = data.getString("contact_alias");
        return (T) item;
    }

    public static ContactSetItem create(String contactJid, String contactAlias) {
        ContactSetItem item = new ContactSetItem();

        item.contactJid = contactJid;
        item.contactAlias = contactAlias;

        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.CONTACT_SET.name());
        builder.putString("contact_jid", contactJid);
        builder.putString("contact_alias", contactAlias);

        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) StanzaSendWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the JID with a c suffix, e.g. alice@host gives alice@hostc.
        return contactJid +"c";
    }

    @Override
    public Stanza toStanza() {
        // Roster not available yet: queue this item again and send nothing now
        if (rosterManager.getRoster() == null) {
            WorkerProvider.getMessageWorker().enqueue(this);
            return null;
        }
        RosterEntry entry = rosterManager.getRoster().getEntry(contactJid);

        RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setType(IQ.Type.set);
        RosterPacket.Item item;
        // An existing roster entry is turned into a packet item that carries the new alias. An
        // unknown JID gets a fresh item holding only the JID and alias.
        if (entry != null) {
            item = com.cylevel.youchat.roster.RosterManager.toItem(entry, contactAlias);
        } else {
            item = new RosterPacket.Item(contactJid, contactAlias);
        }
        // Every item sent from here is put in the YouChat group and has its status cleared to null
        // before it becomes the single item of the packet.
        item.addGroupName("YouChat");
        item.setItemStatus(null);
        rosterPacket.addRosterItem(item);

        return rosterPacket;
    }
}
