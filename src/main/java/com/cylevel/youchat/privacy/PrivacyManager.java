/*
 * Keeps the client's view of the server privacy list: a cache of items, plus LiveData for the
 * allowed contacts, loading, offline and group state. A load starts whenever XmppPrivacyHelper's
 * listLoaded changes to anything but true. It runs on the in-handler, refills the cache, writes
 * the server list to the Realm store, and derives the contacts and group flag from it. Contact and
 * group changes are also posted to the in-handler and send whole lists to the server through
 * XmppPrivacyHelper, which reads and sometimes edits the shared cache. While updating is set, a
 * second group change is refused; a finished load or a failure path clears it.
 */
package com.cylevel.youchat.privacy;

import android.arch.core.util.Function;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.realmthread.PrivacyRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.threading.HandlerHolder;
import com.cylevel.youchat.roster.manager.RosterHolder;

import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

public class PrivacyManager implements PrivacyMarker {
    private PrivacyRealmThread realmHelper;
    private MutableLiveData<List<String>> allowedContacts;
    /**
     * Written only by a completed load, so it lags a group change until the server list has been
     * read back.
     */
    private boolean groupEnabled;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> offline;
    /**
     * applyPrivacyRules drops the last item by index and the isFully checks read it, so the
     * cache's last item is expected to be the fall-through rule.
     */
    private List<PrivacyItem> privacyItems; //cache for privacy items from xmpp server
    /**
     * Set by setGroupEnabled and cleared on its failure paths or by the next load, successful or
     * not.
     */
    private boolean updating; //state during enabling group;
    private MutableLiveData<Boolean> groupActive;
    private PrivacyItemStore store;
    private XmppPrivacyHelper xmppHelper;

    public PrivacyManager(PrivacyItemStore store, XmppPrivacyHelper xmppHelper) {
        realmHelper = RealmThreads.getAffiliateThread();
        allowedContacts = new MutableLiveData<>();
        loading = new MutableLiveData<>();
        offline = new MutableLiveData<>();
        privacyItems = new ArrayList<>();
        groupActive = new MutableLiveData<>();
        this.store = store;
        this.xmppHelper = xmppHelper;

        // The observer is never removed, so this manager keeps reacting to listLoaded for as long
        // as the helper lives.
        observeListLoaded();
    }

    /**
     * Mutates the list already held by the LiveData and reposts that same instance. Nothing
     * happens before a first list has been set, or when contactId is already present.
     */
    private void addToList(MutableLiveData<List<String>> liveList, String contactId) {
        List<String> contacts = liveList.getValue();
        if (contacts == null) {
            return;
        }

        for (String contact : contacts) {
            if (contact.equals(contactId)) {
                return;
            }
        }

        contacts.add(contactId);
        liveList.postValue(contacts);
    }

    /**
     * Removes only the first match, and reposts the list even when nothing matched.
     */
    private void removeFromList(MutableLiveData<List<String>> liveList, String value) {
        List<String> contacts = liveList.getValue();

        if (contacts == null) {
            return;
        }

        for (Iterator<String> it = contacts.iterator(); it.hasNext(); ) {
            String contact = it.next();

            if (value.equals(contact)) {
                it.remove();
                break;
            }
        }

        liveList.postValue(contacts);
    }

    /**
     * Treats an unknown auth state (no LiveData or no value yet) as offline. When it returns
     * false, it also ends loading and raises offline for the UI.
     */
    private boolean isConnected() {
        LiveData<Boolean> authState = xmppHelper.getAuthState();
        Boolean authenticated = authState != null ? authState.getValue() : null;
        if (authenticated == null || !authenticated) {
            loading.postValue(false);
            offline.postValue(true);
            return false;
        }

        return true;
    }

    /**
     * Unlike isConnected, this reports offline only for an explicit false, so a load may still
     * start while the auth state has no value yet.
     */
    private boolean checkOffline() {
        LiveData<Boolean> authState = xmppHelper.getAuthState();
        if (authState != null && authState.getValue() != null && !authState.getValue()) {
            loading.postValue(false);
            offline.postValue(true);
            return true;
        }

        return false;
    }

    /**
     * Needs a non-empty cache, which setGroupEnabled checks first. Orders follow the list size at
     * each add. With two contact rules plus a fall-through, the fall-through is dropped, then the
     * own jid gets 2, conference 3, the YouChat group 4 and the allow-all item 5. The cache itself
     * is not changed here.
     */
    private void applyPrivacyRules() throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        //general rules: own jid, conference server and youchat group, then the fallback rule
        ArrayList<PrivacyItem> rules = new ArrayList<>(privacyItems);
        rules.remove(privacyItems.size() - 1); //remove block-all rule
        String user = AppPreferences.getInstance().getUserKey();
        rules.add(new PrivacyItem(PrivacyItem.Type.jid, user, true, rules.size()));
        rules.add(new PrivacyItem(PrivacyItem.Type.jid, "conference.youchat", true, rules.size()));
        rules.add(new PrivacyItem(PrivacyItem.Type.group, "YouChat", true, rules.size()));
        rules.add(xmppHelper.createAllowAllItem(rules.size()));
        xmppHelper.updateList(rules);
    }

    /**
     * Each call builds a new action. The offline check and the loading flag run on the caller's
     * thread; the server fetch runs on the in-handler.
     */
    private Function<Void, Void> createLoadAction() {

        return new Function<Void, Void>() {
            @Override
            public Void apply(Void var) {
                if (checkOffline()) return null;
                loading.postValue(true);

                HandlerHolder.getInHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        List<PrivacyItem> items = fetchPrivacyItems();
                        // A failed fetch leaves cache, contacts and group flag as they were, but
                        // still ends loading and any pending group change.
                        if (items == null) {
                            loading.postValue(false);
                            updating = false;
                            return;
                        }
                        ArrayList<String> contacts = new ArrayList<>(items.size());
                        boolean isGroupActive = false;

                        for (PrivacyItem item : items) {
                            String id = item.getValue();
                            // && binds tighter than ||, so every group item counts as system,
                            // whatever its value, along with the conference jid.
                            boolean isSystem = item.getType() == PrivacyItem.Type.jid && "conference.youchat".equals(id)
                                    || item.getType() == PrivacyItem.Type.group;
                            boolean isOwner = item.getType() == PrivacyItem.Type.jid && AppPreferences.getInstance().getUserKey().equals(id);
                            // Items with a null value, the own jid and system entries stay out of
                            // the visible contacts.
                            if (id != null && !isSystem && !isOwner) {
                                contacts.add(id);
                            }

                            // Any group item sets the flag, whether it allows or denies.
                            if (PrivacyItem.Type.group == item.getType()) {
                                isGroupActive = true;
                            }
                        }

                        allowedContacts.postValue(contacts);
                        loading.postValue(false);
                        groupActive.postValue(isGroupActive);
                        groupEnabled = isGroupActive;
                        // Clears the flag that a successful setGroupEnabled leaves set.
                        updating = false;
                    }
                });

                return null;
            }
        };
    }

    /**
     * Gives PrivacyListState callers a way to remove a contact; the work is posted exactly as in
     * removeContact.
     */
    private Function<String, Void> createRemoveAction() {

        return new Function<String, Void>() {
            @Override
            public Void apply(String contactID) {
                removeContact(contactID);

                return null;
            }
        };
    }

    /**
     * Strips the system and own-user rules and every null or typeless item from a copy of the
     * cache, renumbers the rest from 0 and appends a fall-through item. For example, [jid A, jid
     * B, own jid, conference, YouChat group, fall-through] becomes A at 0, B at 1 and the
     * fall-through at 2. The cache is refilled only after the server update returns, so on an
     * exception it keeps its old content.
     */
    private void rebuildPrivacyList() throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        ArrayList<PrivacyItem> clone = new ArrayList<>(privacyItems);
        String user = AppPreferences.getInstance().getUserKey();

        for (Iterator<PrivacyItem> it = clone.iterator(); it.hasNext(); ) {
            PrivacyItem item = it.next();
            if (item != null) {
                if (PrivacyItem.Type.group.equals(item.getType())) {
                    it.remove();
                }

                if ("conference.youchat".equals(item.getValue())) {
                    it.remove();
                }

                if (PrivacyItem.Type.jid.equals(item.getType()) && "youchat".equals(item.getValue())) {
                    it.remove();
                }

                if (PrivacyItem.Type.jid.equals(item.getType()) && user.equals(item.getValue())) {
                    it.remove();
                }
                //keep typed rules, fall-through rules without a type are dropped
                if (item.getType() != null) continue;
            }

            // Reached for null and typeless items only; typed items continued above.
            it.remove();
        }

        //rebuild list not from sequence but natural position index
        ArrayList<PrivacyItem> toUpdate = new ArrayList<>();

        for (int i = 0; i < clone.size(); i++) {
            PrivacyItem item = clone.get(i);
            // New items carry only type, value, allow and order, so stanza filters set on the old
            // items are not copied.
            toUpdate.add(new PrivacyItem(item.getType(), item.getValue(), item.isAllow(), i));
        }

        //clone list with 0...N + 1;
        toUpdate.add(xmppHelper.createBlockAllItem(toUpdate.size()));
        xmppHelper.updateList(toUpdate);
        privacyItems.clear();
        privacyItems.addAll(toUpdate);
    }

    /**
     * The cache is refilled in place rather than replaced, so lists already handed to xmppHelper
     * see the new content, and the same list is returned. When the helper is not ready it yields
     * an empty list, which empties both the cache and the store. On connection or XMPP errors both
     * are left as they were and null is returned.
     */
    private List<PrivacyItem> fetchPrivacyItems() {
        try {
            List<PrivacyItem> items =  xmppHelper.getPrivacyItems();
            privacyItems.clear();
            privacyItems.addAll(items);
            // The store receives the server list rather than the cache, through realmHelper's
            // executeTransaction.
            realmHelper.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    store.replaceItems(realm, items);
                }
            });
            return privacyItems;
        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
            return null;
        }
    }

    /**
     * Runs a load when listLoaded becomes false or null. True, which getPrivacyItems posts after
     * each fetch, is ignored so that a load does not start another.
     */
    private void observeListLoaded() {
        xmppHelper.getListLoaded().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded != null && loaded) {
                    return;
                }

                //list is not loaded yet, load group and list
                createLoadAction().apply(null);
            }
        });
    }

    /**
     * Returns true when neither the YouChat group nor the conference jid is allowed, the last item
     * is not a typeless deny filtering messages, and no item is null. For repeated group or
     * conference items, the last one decides. An empty cache returns true. After
     * rebuildPrivacyList, whose last item allows, this is true, so enabling skips a second
     * rebuild.
     */
    private boolean isFullyBlocked() {
        boolean groupFilter = false;
        boolean conferenceFilter = false;
        boolean blockAll = false;
        boolean hasUnknown = false;

        for (int i = 0; i < privacyItems.size(); i++) {
            PrivacyItem item = privacyItems.get(i);

            if (item == null) {
                hasUnknown = true;
                continue;
            }

            if (PrivacyItem.Type.group.equals(item.getType()) && "YouChat".equals(item.getValue())) {
                groupFilter = item.isAllow();
            }

            if (PrivacyItem.Type.jid.equals(item.getType()) && "conference.youchat".equals(item.getValue())) {
                conferenceFilter = item.isAllow();
            }

            // A null last item was skipped above as unknown, so this reads only non-null items.
            if (i == privacyItems.size() - 1) {
                PrivacyItem blockAllItem = privacyItems.get(i);
                if (blockAllItem.getType() == null) {
                    blockAll = !blockAllItem.isAllow() && blockAllItem.isFilterMessage();
                }
            }
        }

        //if fully blocked, then we does not any explicit allowed rule
        return !groupFilter && !blockAll && !conferenceFilter && !hasUnknown;
    }

    /**
     * Matches the list applyPrivacyRules writes. There, group and conference are allowed and the
     * typeless allow-all item (allow false, message filter) comes last, so all three flags are
     * true. An empty cache or any null item returns false.
     */
    private boolean isFullyAllowed() {
        boolean groupFilter = false;
        boolean conferenceFilter = false;
        boolean allowAll = false;
        boolean hasUnknown = false;

        for (int i = 0; i < privacyItems.size(); i++) {
            PrivacyItem item = privacyItems.get(i);

            if (item == null) {
                hasUnknown = true;
                continue;
            }

            if (PrivacyItem.Type.group.equals(item.getType()) && "YouChat".equals(item.getValue())) {
                groupFilter = item.isAllow();
            }

            if (PrivacyItem.Type.jid.equals(item.getType()) && "conference.youchat".equals(item.getValue())) {
                conferenceFilter = item.isAllow();
            }

            if (i == privacyItems.size() - 1) {
                PrivacyItem allowItem = privacyItems.get(i);
                if (allowItem.getType() == null) {
                    allowAll = !allowItem.isAllow() && allowItem.isFilterMessage();
                }
            }
        }

        //group and conference are explicitly allowed and the last rule filters messages
        return groupFilter && allowAll && conferenceFilter && !hasUnknown;
    }

    /**
     * The returned LiveData already holds success before the background task runs, and a later
     * error replaces it. If another change is in progress, the task posts an error and returns.
     */
    public LiveData<ApiResult<Boolean>> setGroupEnabled(final boolean enabled) {
        final MutableLiveData<ApiResult<Boolean>> result = new MutableLiveData<>();

        HandlerHolder.getInHandler().post(new Runnable() {
            @Override
            public void run() {
                // Refuses a change while another is pending or while the load it triggered has not
                // finished.
                if (updating) {
                    result.postValue(new ApiResult<>(ApiError.newServiceUnavailable()));
                    return;
                }

                updating = true;

                // Already in the requested state: success is posted and updating is cleared at the
                // end.
                if (groupEnabled == enabled) {
                    result.postValue(new ApiResult<>(true));
                } else {
                    // checkOffline and isConnected both publish the offline state; only
                    // isConnected's answer decides whether to go on.
                    checkOffline();

                    if (!isConnected()) {
                        result.postValue(new ApiResult<>(ApiError.newIO()));
                        updating = false;
                        return;
                    }

                    if (enabled) {
                        // applyPrivacyRules removes the cache's last item by index, so an empty
                        // cache is refused here.
                        if (privacyItems.isEmpty()) {
                            result.postValue(new ApiResult<>(ApiError.newServiceUnavailable()));
                            updating = false;
                            return;
                        }

                        // A list in any other shape is first reduced to contact rules plus the
                        // fall-through item that applyPrivacyRules then drops.
                        if (!isFullyBlocked()) {
                            try {
                                //we reset list to block-all from different state
                                rebuildPrivacyList();
                            } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                                result.postValue(new ApiResult<>(ApiError.newServiceUnavailable()));
                                updating = false;
                                return;
                            }
                        }

                        try {
                            applyPrivacyRules();
                            // Success leaves result at its initial success value and asks the
                            // roster to reload.
                            RosterHolder.getRoster().emitReload();
                            //on success updating is reset when the list is loaded again
                            return;
                        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                            result.postValue(new ApiResult<>(ApiError.newInvalidRequest()));
                        }

                    } else {
                        // When disabling, the rebuild below runs in every case, so the list ends
                        // as contact rules plus the fall-through item.
                        if (!isFullyAllowed()) {
                            try {
                                //we reset list to block-all from different state
                                rebuildPrivacyList();
                            } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                                result.postValue(new ApiResult<>(ApiError.newServiceUnavailable()));
                                updating = false;
                                return;
                            }
                        }

                        try {
                            rebuildPrivacyList();
                            //on success updating is reset when the list is loaded again
                            return;
                        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                            result.postValue(new ApiResult<>(ApiError.newInvalidRequest()));
                        }
                    }
                }

                // Reached when the state already matched or when the final server call failed.
                updating = false;
            }
        });


        // setValue, unlike postValue, must run on the main thread, so callers are expected to be
        // there; the task's later posts are delivered after this value.
        result.setValue(new ApiResult<>(true));
        return result;
    }

    /**
     * Rebuilds allowedContacts from the Realm store asynchronously and clears offline. It uses the
     * same filters as a load, but compares type names as strings. The returned state shares this
     * manager's LiveData and gets fresh load and remove actions.
     */
    public synchronized PrivacyListState getState() {
        realmHelper.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                RealmResults<PrivacyItemRecord> result = store.queryItems(realm);
                ArrayList<String> contacts = new ArrayList<>(result.size());
                String userID = AppPreferences.getInstance().getUserKey();

                for (PrivacyItemRecord record : result) {
                    boolean isSystem = PrivacyItem.Type.jid.name().equals(record.getTypeString()) &&
                            "conference.youchat".equals(record.getValueString());
                    boolean isGroup = PrivacyItem.Type.group.name().equals(record.getTypeString());
                    boolean isOwner = PrivacyItem.Type.jid.name().equals(record.getTypeString()) &&
                            userID.equals(record.getValueString());



                    if (!isSystem && !isGroup && !isOwner) {
                        contacts.add(record.getValueString());
                    }
                }

                allowedContacts.postValue(contacts);
            }
        });

        offline.postValue(false);
        return new PrivacyListState(allowedContacts, xmppHelper.getAuthState(), loading, groupActive, offline,
                createLoadAction(), createRemoveAction());
    }

    /**
     * The local list changes before the server call; when the call throws, a reload replaces it.
     * xmppHelper receives the cache list itself.
     */
    public void addContact(final String contactID) {
        HandlerHolder.getInHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    checkOffline();

                    if (!isConnected()) {
                        return;
                    }

                    addToList(allowedContacts, contactID);

                    // xmppHelper sends a new list with the contact first and leaves the cache
                    // unchanged. The cache catches up when the helper's update listener posts
                    // listLoaded false and a reload runs.
                    xmppHelper.addContact(contactID, privacyItems);
                } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                    createLoadAction().apply(null);
                }
            }
        });
    }

    /**
     * Reflects the last completed load, not a pending setGroupEnabled.
     */
    public boolean isGroupEnabled() {
        return groupEnabled;
    }

    /**
     * Reads the LiveData value directly, so it is false before the first list is posted and may
     * not yet see a change that is still being posted.
     */
    public boolean containsContact(String contactId) {
        List<String> contacts = allowedContacts.getValue();

        if (contacts == null) {
            return false;
        }

        for (String contact : contacts) {
            if (contact.equals(contactId)) {
                return true;
            }
        }

        return false;
    }

    public void removeContact(final String contactID) {
        HandlerHolder.getInHandler().post(new Runnable() {
            @Override
            public void run() {
                try {

                    checkOffline();

                    if (!isConnected()) {
                        return;
                    }

                    removeFromList(allowedContacts, contactID);

                    // xmppHelper removes the matching item from the cache list itself before
                    // sending, so the cache changes even if the server call then throws.
                    xmppHelper.removeContact(contactID, privacyItems);
                } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
                    createLoadAction().apply(null);
                }
            }
        });
    }

    /**
     * Same as getState, including the Realm query and the offline reset.
     */
    public PrivacyListState getPrivacyState() {
        return getState();
    }

    /**
     * Adds the user's deny rule to the list.
     */
    public void block(String contactId) {
        addContact(contactId);
    }

    public void unblock(String contactId) {
        removeContact(contactId);
    }

    public boolean isBlocked(String contactId) {
        return containsContact(contactId);
    }

    /**
     * The YouChat group rule is on: only contacts reach the user.
     */
    public boolean isEnabled() {
        return isGroupEnabled();
    }

    /**
     * Like isEnabled and the other flag getters here, this returns groupEnabled as set by the last
     * load.
     */
    public boolean isContactsOnly() {
        return isGroupEnabled();
    }

    public boolean isCallsFromContactsOnly() {
        return isGroupEnabled();
    }

    public boolean isCallsRestrictedToContacts() {
        return isGroupEnabled();
    }
}
