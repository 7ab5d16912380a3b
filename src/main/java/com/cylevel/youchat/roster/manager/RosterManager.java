/*
 * Wraps a Smack roster for one XMPP connection and sends roster edits as raw roster set stanzas.
 * Creating an instance only opens the on-disk roster store. attach binds the connection,
 * configures the roster and reloads it, and the reload's completion calls onRosterLoaded, which
 * hands off to the shared controller. Until attach runs, roster is null and every edit method
 * returns without effect. Edits build an item from the entry, clear its status, adjust its type or
 * groups, and go through sendPacket.
 */
package com.cylevel.youchat.roster.manager;

import android.content.Context;

import com.cylevel.youchat.App;
import com.cylevel.youchat.xmpp.client.RosterConnection;

import java.io.File;
import java.lang.ref.WeakReference;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.rosterstore.DirectoryRosterStore;

public class RosterManager implements RosterLoadedListener, RosterConnection {
    /**
     * Held weakly, so this manager does not keep the connection reachable; once the reference is
     * cleared, sendPacket throws NotConnectedException.
     */
    private WeakReference<XMPPConnection> connectionRef;
    private DirectoryRosterStore rosterStore;
    private Roster roster;

    /**
     * Removal is sent as a set IQ whose item has type remove. The null-roster check also ensures
     * attach has already set connectionRef before sendPacket reads it.
     */
    public void removeContact(RosterEntry contact) throws SmackException.NotConnectedException {
        if (getRoster() == null) {
            return;
        }

        RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setType(IQ.Type.set);
        RosterPacket.Item item = com.cylevel.youchat.roster.RosterManager.toItem(contact, contact.getName());
        item.setItemType(RosterPacket.ItemType.remove);
        item.setItemStatus(null);
        rosterPacket.addRosterItem(item);
        sendPacket(rosterPacket);
    }

    private void sendPacket(RosterPacket packet) throws SmackException.NotConnectedException {
        XMPPConnection conn = connectionRef.get();
        if (conn == null || !conn.isConnected()
            || !conn.isAuthenticated()) {
            throw new SmackException.NotConnectedException();
        }

        conn.sendStanza(packet);
    }

    private RosterManager() {
        openStore();
    }

    private void registerListeners() {
        // Loading at login is off because attach reloads explicitly after this setup; the store is
        // set first so the reload can use and fill it.
        roster.setRosterLoadedAtLogin(false);
        roster.setRosterStore(rosterStore);
        // Manual mode leaves incoming subscription requests to the application instead of having
        // Smack accept or reject them.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addRosterListener(RosterHolder.getRoster());
        roster.addRosterLoadedListener(this);
    }

    public static RosterManager create() {
        return new RosterManager();
    }

    //Initializes the store in an empty directory, otherwise opens the stored roster.
    private void openStore() {
        File dir = App.getAppContext().getDir("Contacts", Context.MODE_APPEND);
        String items[] = dir.list();
        // getDir creates the directory when needed, so a fresh directory lists zero entries and
        // gets a newly initialized store; any existing entry means the directory is opened as an
        // existing store.
        boolean empty = items.length == 0;
        rosterStore = empty ? DirectoryRosterStore.init(dir) : DirectoryRosterStore.open(dir);
    }

    public void addToYouChatGroup(RosterEntry contact) throws SmackException.NotConnectedException {
        if (getRoster() == null) {
            return;
        }

        // The group is found or created locally only so its name can be put on the item; the
        // server learns of the change through the packet below.
        RosterGroup rosterGroup = getRoster().getGroup("YouChat");
        if (rosterGroup == null) {
            rosterGroup = getRoster().createGroup("YouChat");
        }

        RosterPacket rosterPacket = new RosterPacket();
        rosterPacket.setType(IQ.Type.set);
        RosterPacket.Item item = com.cylevel.youchat.roster.RosterManager.toItem(contact, contact.getName());
        item.setItemStatus(null);
        item.addGroupName(rosterGroup.getName());
        rosterPacket.addRosterItem(item);
        sendPacket(rosterPacket);
    }

    public void setFavorite(RosterEntry contact, boolean favorite) throws SmackException.NotConnectedException {
        if (getRoster() == null) {
            return;
        }

        RosterGroup favoritesGroup = getRoster().getGroup("Favorites");
        if (favoritesGroup == null) {
            favoritesGroup = getRoster().createGroup("Favorites");
        }


        RosterPacket rosterPacket = new RosterPacket();
        RosterPacket.Item item;

        // Both branches send a set IQ: true adds Favorites to the item's groups, and false removes
        // that name from the item before it is sent.
        if (favorite) {
            rosterPacket.setType(IQ.Type.set);
            item = com.cylevel.youchat.roster.RosterManager.toItem(contact, contact.getName());
            item.setItemStatus(null);
            item.addGroupName(favoritesGroup.getName());
        } else {
            rosterPacket.setType(IQ.Type.set);
            item = com.cylevel.youchat.roster.RosterManager.toItem(contact, contact.getName());
            item.setItemStatus(null);
            item.removeGroupName("Favorites");
        }

        rosterPacket.addRosterItem(item);
        sendPacket(rosterPacket);
    }

    public DirectoryRosterStore getRosterStore() {
        return rosterStore;
    }

    public Roster getRoster() {
        return roster;
    }

    public void addContact(String jid) throws SmackException, org.jivesoftware.smack.XMPPException {
        if (getRoster() == null) {
            return;
        }

        // Creates the entry with an empty display name, directly in the YouChat group.
        getRoster().createEntry(jid, "", new String[] { "YouChat" });
    }

    @Override
    public void onRosterLoaded(Roster roster) {
        // The roster argument is not used; reconciliation is delegated to the shared controller
        // from RosterHolder.
        RosterHolder.getRoster().reconcileEntries();
    }

    public void attach(XMPPConnection connection) {
        this.connectionRef = new WeakReference<>(connection);
        this.roster = Roster.getInstanceFor(connection);
        registerListeners();
        // Loading at login is off, so the roster is fetched here; onRosterLoaded follows.
        try {
            roster.reload();
        } catch (SmackException.NotLoggedInException | SmackException.NotConnectedException e) {
            // Not logged in yet: the next attach after login fetches it.
        }
    }
}
