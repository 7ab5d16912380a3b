/*
 * Keeps an in-memory view of the XMPP roster, with a map of contacts by user JID and a TreeSet of
 * the same contacts in display order, and publishes each change as a RosterChange on a buffered
 * stream. Construction schedules load on a single-thread executor, which opens the contact Realm,
 * builds the change subject, starts the vCard and privacy observers, and seeds contacts that
 * already have a stored profile. A latch released afterwards makes getContact, getContactsMap and
 * changeStream wait for load. Entries without a stored profile enter the map only once their vCard
 * arrives. Smack roster callbacks, vCard updates and privacy changes take a contact out of the
 * sorted set, mutate it, then dispatch it to re-insert it and emit its new index.
 */
package com.cylevel.youchat.roster;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;
import android.util.Log;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.vcard.VCardVersionExtension;
import com.cylevel.youchat.xmpp.client.RosterConnection;
import com.cylevel.youchat.roster.manager.VCardService;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.privacy.PrivacyManager;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.util.SingleLiveEvent;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class RosterManager implements RosterListener {
    private static final String TAG = "c";
    private RosterConnection connection;
    /**
     * Keyed by bare user JID; holds only entries that had a stored profile or a received vCard.
     */
    private final Map<String, RosterContact> contacts;
    /**
     * JIDs recorded by markRequested, used as a set; entriesAdded clears a JID once it appears in
     * the roster.
     */
    private final Map<String, RosterContact> requested = new HashMap<>();
    /**
     * Opened by load on the executor thread and used only by tasks on that thread, since a Realm
     * instance is confined to the thread that opened it.
     */
    private Realm realm;
    /**
     * Set by reconcileEntries; until then isReady is false, which also makes requestVCard drop
     * requests.
     */
    private boolean rosterLoaded;
    private Flowable<RosterChange> changeStream;
    private PublishSubject<RosterChange> changeSubject;
    /**
     * A single thread, so load, reconcileEntries and search tasks run one at a time in submission
     * order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private VCardService vCardSync;
    /**
     * Profile-less entries counted by reconcileEntries, minus vCards received for contacts not yet
     * in the map; observeVCards chooses its event type from this count.
     */
    private int unknownCount;
    /**
     * An ordered set of the JIDs the privacy state currently reports; every value is null.
     */
    private Map<String, Void> pendingIds = new LinkedHashMap<>();
    private CountDownLatch ready = new CountDownLatch(1);
    /**
     * True once a buffer overflow has queued a reload; while it is set, dispatch and emitReload
     * emit nothing until getContacts or indexOf clears it.
     */
    private boolean flushing = false;
    private PrivacyManager privacy;

    /**
     * Ordered by RosterContact.compareTo and guarded by its own monitor; a contact must be removed
     * before any field that affects its order changes, or the set can no longer find it.
     */
    private final TreeSet<RosterContact> sorted = new TreeSet<>();

    private RosterManager() {
        contacts = new HashMap<>();
    }

    /**
     * Returns before load has run; callers reach the loaded state only through the methods that
     * wait on the ready latch.
     */
    public static RosterManager create(VCardService vCardSync, RosterConnection connection, PrivacyManager privacy) {
        RosterManager rosterManager = new RosterManager();
        rosterManager.vCardSync = vCardSync;
        rosterManager.connection = connection;
        rosterManager.privacy = privacy;

        rosterManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                rosterManager.load();
                rosterManager.ready.countDown();
            }
        });

        return rosterManager;
    }

    private Attachment findProfile(Realm realm, String username) {
        RealmQuery<Attachment> query = realm.where(Attachment.class);

        query.equalTo("username", username);

        return query.findFirst();
    }

    /**
     * Copies subscription type, status and group names from the live entry into a new packet item
     * under the given name.
     */
    public static RosterPacket.Item toItem(RosterEntry entry, String name) {
        RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), name);
        item.setItemType(entry.getType());
        item.setItemStatus(entry.getStatus());
        for (RosterGroup group : entry.getGroups())
            item.addGroupName(group.getName());
        return item;
    }

    /**
     * Syncs the pending flag, updates the sorted set according to type, then emits the contact's
     * new index as the flag; a removal (type 2) yields -1 because the contact is no longer in the
     * set.
     */
    private void dispatch(int type, RosterContact rosterContact) {
        refreshPending(rosterContact);
        updateSorted(type, rosterContact);
        if (flushing) return;
        changeSubject.onNext(new RosterChange(type, rosterContact, indexOf(rosterContact)));
    }

    private void refreshPending(RosterContact rosterContact) {
        rosterContact.setPending(pendingIds.containsKey(rosterContact.getUser()));
    }

    /**
     * Requests a fresh vCard when the presence carries a version extension and the stored profile
     * is missing or has another version tag; the lookup runs on the chat Realm thread using that
     * thread's own Realm instance.
     */
    private synchronized void checkVCardFor(final String jid, final Presence presence) {
        VCardVersionExtension vCard = VCardVersionExtension.fromPresence(presence);
        if (vCard == null) return;

        final CardVersion.VersionTag version = CardVersion.parseVersion(vCard.getVersion());

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                Attachment profile = findProfile(realm, jid);

                if (profile == null || !TextUtils.equals(profile.getVersion(), version.getTag())) {
                    requestVCard(jid);
                }
            }
        });
    }

    /**
     * Copies the set under its lock and searches it linearly, so each lookup is O(n); -1 means the
     * contact is not present.
     */
    private int indexOf(RosterContact contact) {
        flushing = false;
        List<RosterContact> list;
        synchronized (sorted) {
            list = new ArrayList<>(sorted);
        }
        return list.indexOf(contact);
    }

    // Type 4 only adds and type 2 only removes; other types re-insert to keep the order current.
    private void updateSorted(int type, RosterContact contact) {
        synchronized (sorted) {
            if (type != 4) {
                sorted.remove(contact);
            }

            if (type != 2) {
                sorted.add(contact);
            }
        }
    }

    private void removeSorted(RosterContact contact) {
        synchronized (sorted) {
            sorted.remove(contact);
        }
    }

    /**
     * A request made before isReady holds is dropped, not queued.
     */
    private void requestVCard(String jid) {
        if (isReady()) vCardSync.requestVCard(jid);
    }

    /**
     * The subject must exist before the observers can fire a dispatch or emitReload. Before the
     * roster is ready, the items in the connection's roster store are used; after that, the live
     * roster entries are used.
     */
    private void load() {
        this.realm = RealmUtil.getContactRealm();

        setupSubject();

        observeVCards();

        observePrivacy();

        if (!isReady())
            loadFromServer();
        else
            loadFromRoster();
    }

    private void setupSubject() {
        changeSubject = PublishSubject.create();
        // On buffer overflow the oldest changes are dropped and a single reload is emitted instead.
        changeStream = changeSubject.toFlowable(BackpressureStrategy.BUFFER)
                .onBackpressureBuffer(8, new Action() {
                    @Override
                    public void run() {
                        if (flushing) return;
                        flushing = true;
                        changeSubject.onNext(new RosterChange(3, null));
                    }
                }, BackpressureOverflowStrategy.DROP_OLDEST);
    }

    /**
     * An entry without a stored profile only gets a vCard request here; observeVCards adds it to
     * the map later, when its card arrives.
     */
    private void loadFromRoster() {
        for (RosterEntry entry : connection.getRoster().getEntries()) {
            RosterContact rosterContact = RosterContact.fromItem(toItem(entry, entry.getName()));
            Attachment profile = findProfile(realm, entry.getUser());

            if (profile == null) requestVCard(entry.getUser());
            else {
                rosterContact.applyProfile(profile);
                contacts.put(entry.getUser(), rosterContact);
            }
        }

        synchronized (sorted) {
            sorted.addAll(contacts.values());
        }

        emitReload();
    }

    private void loadFromServer() {
        for (RosterPacket.Item entry : connection.getRosterStore().getEntries()) {
            RosterContact contact = RosterContact.fromItem(entry);
            Attachment profile = findProfile(realm, entry.getUser());

            // The user's own key never enters the map here; it only gets a vCard request.
            if (profile == null || contact.getUser().equals(AppPreferences.getInstance().getUserKey())) {
                requestVCard(entry.getUser());
            } else {
                contact.applyProfile(profile);
                contacts.put(entry.getUser(), contact);
            }
        }

        synchronized (sorted) {
            sorted.addAll(contacts.values());
        }

        emitReload();
    }

    /**
     * Each emitted list is treated as the full set of pending ids: listed ids are marked and
     * previously pending ids absent from it are cleared. Example: pending {a, b} with list [b, c]
     * marks b and c and clears a. Every known contact touched is re-sorted and dispatched as type
     * 0.
     */
    private void observePrivacy() {
        privacy.getState().getEntries().observeForever(new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> ids) {
                if (ids == null) return;

                ArrayList<String> keys = new ArrayList<>(pendingIds.keySet());
                RosterContact contact;

                for (String id : ids) {
                    pendingIds.put(id, null);
                    keys.remove(id);
                    contact = contacts.get(id);

                    if (contact == null) continue;

                    removeSorted(contact);
                    contact.setPending(true);

                    dispatch(0, contact);
                }

                for (String id : keys) {
                    pendingIds.remove(id);
                    contact = contacts.get(id);

                    if (contact == null) continue;

                    removeSorted(contact);
                    contact.setPending(false);

                    dispatch(0, contact);
                }
            }
        });
    }

    /**
     * A card for a known contact updates its nickname; a card for an unknown JID that is on the
     * live roster creates the contact with its current presence.
     */
    private void observeVCards() {
        vCardSync.getVCardUpdates().subscribe(new Consumer<VCard>() {
            @Override
            public void accept(VCard vCard) {
                synchronized (contacts) {
                    RosterContact rosterContact = contacts.get(vCard.getFrom());

                    if (rosterContact == null) {
                        if (connection.getRoster() == null) return;

                        RosterEntry entry = connection.getRoster().getEntry(vCard.getFrom());
                        if (entry == null) return;

                        rosterContact = RosterContact.fromItem(toItem(entry, entry.getName()));
                        rosterContact.applyVCard(vCard);
                        rosterContact.updatePresence(connection.getRoster().getPresence(vCard.getFrom()));
                        contacts.put(rosterContact.getUser(), rosterContact);
                        rosterContact.applyVCard(vCard);

                        // Example: at unknownCount 5 the next card brings it to 4 and dispatches
                        // type 4, the next to 3 and emits a reload instead of a contact event, and
                        // later cards dispatch type 1.
                        --unknownCount;

                        if (unknownCount > 3) {
                            dispatch(4, rosterContact);
                        } else if (unknownCount == 3) {
                            emitReload();
                        } else {
                            dispatch(1, rosterContact);
                        }
                    } else {
                        // Removed before applyVCard, because a new nickname can change the display
                        // name and so the sort position.
                        removeSorted(rosterContact);
                        rosterContact.applyVCard(vCard);
                        dispatch(0, rosterContact);
                    }
                }

                Log.d(TAG, "VCard update received");
            }
        });
    }

    /**
     * Needs a live, loaded Smack roster and a prior reconcileEntries call.
     */
    private boolean isReady() {
        return connection.getRoster() != null && connection.getRoster().isLoaded() && rosterLoaded;
    }

    public void emitReload() {
        if (flushing) return;
        changeSubject.onNext(new RosterChange(3, null));
    }

    /**
     * Returns a copy in display order; clearing flushing lets a consumer that reloads after an
     * overflow receive per-contact events again.
     */
    public List<RosterContact> getContacts() {
        flushing = false;
        synchronized (sorted) {
            return new ArrayList<>(sorted);
        }
    }

    public void markRequested(String id) {
        requested.put(id, null);
    }

    /**
     * Waits up to 10 seconds for load; on timeout or interrupt it reads the map anyway, so it can
     * return null for a contact that load would have added.
     */
    public RosterContact getContact(String id) {
        try {
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {}

        synchronized (contacts) {
            return contacts.get(id);
        }
    }

    /**
     * Same wait as getContact; the returned map is a copy that later changes do not reach.
     */
    public Map<String, RosterContact> getContactsMap() {
        try {
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {}

        synchronized (contacts) {
            return new HashMap<>(contacts);
        }
    }

    /**
     * Runs on the executor after any queued load or reconcile, filters a clone of the sorted set
     * by a case-insensitive substring of the display name, and posts the matches in display order;
     * the query "AL" keeps "Alice" and "Hal".
     */
    public LiveData<List<RosterContact>> searchContacts(final String query) {
        final MutableLiveData<List<RosterContact>> result = new SingleLiveEvent<>();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                TreeSet<RosterContact> list;

                synchronized (sorted) {
                    list = (TreeSet<RosterContact>) sorted.clone();
                }

                for (Iterator<RosterContact> it = list.iterator(); it.hasNext(); ) {
                    RosterContact contact = it.next();
                    if (!contact.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                        it.remove();
                    }
                }

                result.postValue(new ArrayList<>(list));
            }
        });

        return result;
    }

    /**
     * Returns null on interrupt, or if the wait times out before load has built the stream. The
     * stream comes from a PublishSubject, so changes emitted before a subscriber attaches are not
     * replayed.
     */
    public Flowable<RosterChange> changeStream() {
        try {
            ready.await(10, TimeUnit.SECONDS);
            return changeStream;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Puts every contact whose item lacks the "YouChat" group into that group through the
     * connection; a not-connected failure skips only that contact.
     */
    public void syncRoster() {
        if (!isReady()) return;

        RosterPacket.Item item;
        for (RosterContact contact : contacts.values()) {
            item = contact.getItem();

            if (item == null) continue;
            if (item.getGroupNames().contains("YouChat")) continue;

            try {
                connection.addToYouChatGroup(connection.getRoster().getEntry(contact.getUser()));
            } catch (SmackException.NotConnectedException ignore) {}
        }
    }

    public boolean isRequested(String jid) {
        return requested.containsKey(jid);
    }

    /**
     * Marks the roster loaded, then on the executor compares the live Smack roster with the
     * contact map. A size mismatch suppresses per-entry events in favour of one reload at the end;
     * for example, 5 contacts against 6 entries give a single reload and no type 1 event.
     */
    public void reconcileEntries() {
        this.rosterLoaded = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connection.getRoster() == null) return;

                Set<RosterEntry> entries = connection.getRoster().getEntries();
                boolean needReload = contacts.size() != entries.size();

                RosterContact contact;
                ArrayList<RosterContact> contactsList = new ArrayList<>(contacts.values());
                RosterPacket.Item item;
                boolean doRequest;
                int handle;

                for (RosterEntry entry : entries) {
                    contact = contacts.get(entry.getUser());
                    item = toItem(entry, entry.getName());
                    handle = 4;
                    doRequest = false;

                    // Entries without a stored profile get a vCard request and are counted in
                    // unknownCount; a new one is left for observeVCards to add.
                    if (findProfile(realm, item.getUser()) == null) {
                        doRequest = true;
                        ++unknownCount;
                        requestVCard(item.getUser());
                    }

                    if (contact != null) {
                        contactsList.remove(contact);

                        // An unchanged item needs no re-sort and no event.
                        if (item.equals(contact.getItem())) {
                            continue;
                        }
                        removeSorted(contact);
                        contact.setItem(item);
                        updateSorted(4, contact);
                        handle = 0;
                    } else if (!doRequest) {
                        contact = RosterContact.fromItem(toItem(entry, entry.getName()));
                        Attachment profile = findProfile(realm, item.getUser());
                        if (profile != null) contact.applyProfile(profile);
                        synchronized (contacts) {
                            contacts.put(entry.getUser(), contact);
                        }
                        updateSorted(1, contact);
                        handle = 1;
                    }

                    // handle 0 marks an updated item, 1 a new contact; an entry that requested a
                    // vCard emits nothing here.
                    if (!needReload && !doRequest) {
                        dispatch(handle, contact);
                    }
                }

                // Contacts still in this list have no entry in the live roster, so they are
                // dropped and force a reload.
                if (!contactsList.isEmpty()) {
                    for (RosterContact rc : contactsList) {
                        synchronized (contacts) {
                            contacts.remove(rc.getUser());
                        }
                        updateSorted(2, rc);
                    }
                    needReload = true;
                }

                if (needReload) {
                    emitReload();
                }
            }
        });
    }

    /**
     * For each new address not yet known, requests its vCard directly and drops its subscription
     * entry from the sync manager; the contact itself is added when the vCard reaches
     * observeVCards.
     */
    @Override
    public void entriesAdded(Collection<String> addresses) {
        if (!isReady()) return;

        RosterContact contact;
        for (String address : addresses) {
            requested.remove(address);
            contact = contacts.get(address);

            if (contact == null && connection.getRoster().getEntry(address) != null) {
                vCardSync.requestVCard(address);
                ServiceLocator.getSyncManager().removeSubscription(address);
            }
        }
    }

    /**
     * Unlike the other callbacks this one does not check isReady; each known contact is removed
     * from the map and dispatched as type 2, so its event flag is -1.
     */
    @Override
    public void entriesDeleted(Collection<String> addresses) {
        RosterContact contact;
        for (String address : addresses) {
            contact = contacts.get(address);

            if (contact == null) continue;

            synchronized (contacts) {
                contacts.remove(address);
            }
            dispatch(2, contact);
        }
    }

    /**
     * Replaces the item with one rebuilt from the live entry, removing the contact from the sorted
     * set first because a new name or group can move it.
     */
    @Override
    public void entriesUpdated(Collection<String> addresses) {
        if (!isReady()) return;

        RosterContact contact;
        RosterEntry entry;
        for (String address : addresses) {
            contact = contacts.get(address);

            if (contact == null) continue;

            entry = connection.getRoster().getEntry(address);

            if (entry == null) continue;

            removeSorted(contact);
            contact.setItem(toItem(entry, entry.getName()));
            synchronized (contacts) {
                contacts.put(address, contact);
            }
            dispatch(0, contact);
        }
    }

    /**
     * Presence arrives per resource, but the map is keyed by bare JID, so "bob@host/phone" is
     * looked up as "bob@host". The vCard version check runs even when the presence brings no
     * change; an unchanged type and status skip the re-sort and the event.
     */
    @Override
    public void presenceChanged(Presence presence) {
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(presence.getFrom())) return;
        String jid = org.jxmpp.util.XmppStringUtils.parseBareJid(presence.getFrom());

        RosterContact contact = contacts.get(jid);

        if (contact == null) return;

        checkVCardFor(jid, presence);

        if (!contact.presenceDiffers(presence)) return;

        removeSorted(contact);
        contact.updatePresence(presence);

        dispatch(0, contact);
    }
}
