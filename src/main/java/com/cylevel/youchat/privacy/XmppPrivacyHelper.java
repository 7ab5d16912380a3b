/*
 * Wraps Smack's PrivacyListManager for one connection and exposes two LiveData flags. connected is
 * set on authentication and cleared on termination; listLoaded is set true by getPrivacyItems and
 * false on each authentication or server list update. The manager is attached in the constructor
 * or in connect when the connection is already authenticated, otherwise later from the
 * authenticated callback. Each attach tries to make sure a non-empty list named default exists and
 * is active. List operations write the whole default list back to the server.
 */
package com.cylevel.youchat.privacy;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Log;

import com.cylevel.youchat.util.threading.HandlerHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionClosedListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * Maintains the "default" XMPP privacy list of a connection.
 *
 * The class has no synchronization of its own.
 *
 * Public list operations do nothing until isReady() reports an authenticated connection with a list manager.
 */

public class XmppPrivacyHelper {
    /**
     * Stays null until an authenticated connection is seen; isReady depends on it.
     */
    private PrivacyListManager listManager;
    private MutableLiveData<Boolean> connected;
    /**
     * PrivacyManager reloads whenever this changes to anything but true.
     */
    private MutableLiveData<Boolean> listLoaded;

    XmppPrivacyHelper(XMPPConnection connection) {
        connected = new MutableLiveData<>();
        listLoaded = new MutableLiveData<>();

        // With no connection nothing is registered and connected is false, so isReady stays false
        // unless connect attaches one later.
        if (connection == null) {
            connected.postValue(false);
            return;
        }

        registerConnectionListener(connection);

        if (connection.isAuthenticated()) {
            listManager = PrivacyListManager.getInstanceFor(connection);
            // ensureDefaultList makes server calls, so the constructor runs it on the out-handler
            // rather than on the caller's thread.
            HandlerHolder.getOutHandler().post(new Runnable() {
                @Override
                public void run() {
                    ensureDefaultList(listManager);
                }
            });
            addPrivacyListener(listManager);
            connected.postValue(true);
        }
    }

    /**
     * A deny rule for one jid that filters messages and outgoing presence.
     */
    private PrivacyItem createJidItem(String contactId, long order) {
        PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, contactId, false, order);
        item.setFilterMessage(true);
        item.setFilterPresenceOut(true);

        return item;
    }

    /**
     * The list starts with a single fall-through item at order 0 that allows and has all four
     * stanza filters set, the same shape createBlockAllItem builds.
     */
    private void createDefaultList(PrivacyListManager listManager) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        List<PrivacyItem> items = new ArrayList<>();
        final PrivacyItem deny = new PrivacyItem(true, 0);
        deny.setFilterIQ(true);
        deny.setFilterMessage(true);
        deny.setFilterPresenceIn(true);
        deny.setFilterPresenceOut(true);
        items.add(deny);

        listManager.createPrivacyList("default", items);
        listManager.setDefaultListName("default");
    }

    private void registerConnectionListener(XMPPConnection connection) {
        connection.addConnectionListener(new AbstractConnectionClosedListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                super.authenticated(connection, resumed);
                connected.postValue(true);

                // Attaches the manager only on the first authentication; later ones reuse it and
                // just signal a reload.
                if (listManager == null) {
                    listManager = PrivacyListManager.getInstanceFor(connection);
                    ensureDefaultList(listManager);
                    addPrivacyListener(listManager);
                }

                // Posting false makes PrivacyManager load the list after every login or resumed
                // session.
                listLoaded.postValue(false);
            }

            @Override
            public void connectionTerminated() {
                connected.postValue(false);
            }
        });
    }

    /**
     * A default list with no items is declined, deleted and then recreated below. Errors are
     * swallowed, so the list may be left missing or inactive.
     */
    private void ensureDefaultList(PrivacyListManager listManager) {
        try {
            List<PrivacyList> lists = listManager.getPrivacyLists();
            boolean hasDefault = false;

            for (Iterator<PrivacyList> it = lists.iterator(); it.hasNext(); ) {
                PrivacyList list = it.next();
                if ("default".equals(list.getName())) {
                    if (list.getItems().size() == 0) {
                        //clean hanging list
                        listManager.declineDefaultList();
                        listManager.deletePrivacyList("default");
                        hasDefault = false;
                        continue;
                    }

                    hasDefault = true;
                }
            }

            if (!hasDefault) {
                createDefaultList(listManager);
            }
            // Runs whether the list was found or just created.
            listManager.setActiveListName("default");
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
            //ignore
        }
    }

    private void addPrivacyListener(PrivacyListManager manager) {
        manager.addListener(new PrivacyListListener() {
            @Override
            public void setPrivacyList(String s, List<PrivacyItem> list) {
                Log.d("PRIVACY_XMPP", "Privacy list updated" + String.valueOf(list.size()));
            }

            @Override
            public void updatedPrivacyList(String s) {
                // A server update notice invalidates the loaded state, which starts a reload in
                // PrivacyManager.
                listLoaded.postValue(false);
            }
        });
    }

    /**
     * True only with an attached manager and a connected value that is exactly true.
     */
    private boolean isReady() {
        return !((listManager == null || connected.getValue() == null || !connected.getValue()));
    }

    /**
     * Returns the listLoaded flag: true after a list fetch, false after authentication or a list
     * update.
     */
    public LiveData<Boolean> getListLoaded() {
        return listLoaded;
    }

    /**
     * Fall-through item with allow true and all four filters set; rebuildPrivacyList appends it
     * after the renumbered contact rules.
     */
    PrivacyItem createBlockAllItem(long order) {
        PrivacyItem item = new PrivacyItem(true, order);
        item.setFilterIQ(true);
        item.setFilterMessage(true);
        item.setFilterPresenceIn(true);
        item.setFilterPresenceOut(true);

        return item;
    }

    /**
     * Does nothing when any item's value already equals contactID. Otherwise the new deny rule
     * takes order 0 and the non-null items follow from 1: [B at 0, fall-through at 1] becomes
     * [contactID at 0, B at 1, fall-through at 2]. The list passed as current is not modified.
     */
    public void addContact(String contactID, List<PrivacyItem> current) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (!isReady()) return;


        for (PrivacyItem item : current) {
            if (contactID.equals(item.getValue())) {
                return;
            }
        }


        //shift existing rules by one, order 0 is reserved for the new jid rule
        int order = 1;
        List<PrivacyItem> newRules = new ArrayList<>();
        newRules.add(createJidItem(contactID, 0));

        for (int i = 0; i < current.size(); i++) {
            PrivacyItem old = current.get(i);
            if (old != null) {
                PrivacyItem replace = new PrivacyItem(old.getType(), old.getValue(), old.isAllow(), order);
                // Typeless items keep the message filter, and those that allow also get the IQ and
                // both presence filters. This recreates both fall-through shapes this class
                // builds.
                if (old.getType() == null) {
                    if (old.isAllow()) {
                        replace.setFilterIQ(true);
                        replace.setFilterPresenceOut(true);
                        replace.setFilterPresenceIn(true);
                    }
                    replace.setFilterMessage(true);
                } else {
                    replace.setFilterMessage(old.isFilterMessage());
                    replace.setFilterPresenceOut(old.isFilterPresenceOut());
                    replace.setFilterPresenceIn(old.isFilterPresenceIn());
                    replace.setFilterIQ(old.isFilterIQ());
                }

                newRules.add(replace);
                order++;
            }
        }

        listManager.updatePrivacyList("default", newRules);
    }

    /**
     * Replaces the server's default list with items as given; nothing is renumbered here.
     */
    public void updateList(ArrayList<PrivacyItem> items) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (!isReady()) return;

        listManager.updatePrivacyList("default", items);
    }

    /**
     * Does nothing once a manager is attached.
     */
    public void connect(XMPPConnection xmppConnection) {
        if (listManager != null) return; //we have already attached manager

        registerConnectionListener(xmppConnection);

        if (xmppConnection.isAuthenticated()) {
            listManager = PrivacyListManager.getInstanceFor(xmppConnection);
            ensureDefaultList(listManager);
            addPrivacyListener(listManager);
            connected.postValue(true);
        }
    }

    public MutableLiveData<Boolean> getAuthState() {
        return connected;
    }

    /**
     * Fall-through item with allow false that filters only messages. applyPrivacyRules ends its
     * list with it, and isFullyAllowed looks for this shape as the last item.
     */
    PrivacyItem createAllowAllItem(long order) {
        PrivacyItem item = new PrivacyItem(false, order);
        item.setFilterIQ(false);
        item.setFilterMessage(true);
        item.setFilterPresenceIn(false);
        item.setFilterPresenceOut(false);

        return item;
    }

    /**
     * Removes the first item whose value equals contactId from the caller's list itself, then
     * sends that list in its current order. Gaps in the order numbers are left as they are.
     */
    public void removeContact(String contactId, List<PrivacyItem> current) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (!isReady()) return;

        for (Iterator<PrivacyItem> it = current.iterator(); it.hasNext(); ) {
            PrivacyItem item = it.next();

            if (contactId.equals(item.getValue())) {
                it.remove();
                break;
            }
        }

        listManager.updatePrivacyList("default", current);
    }

    /**
     * Returns an empty list when not ready, which PrivacyManager treats as a successful load that
     * empties its cache and store.
     */
    public List<PrivacyItem> getPrivacyItems() throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        if (!isReady()) return Collections.emptyList();
        
        PrivacyList list = listManager.getPrivacyList("default");
        // Posted only after the fetch succeeded. PrivacyManager's observer ignores true, so this
        // does not start another load.
        listLoaded.postValue(true);
        return list.getItems();
    }
}
