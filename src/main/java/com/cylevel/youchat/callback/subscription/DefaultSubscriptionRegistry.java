/*
 * Keeps pending incoming subscription requests keyed by phone, mirrored in Realm Tag records and
 * loaded from them at construction. Incoming subscribe presences arrive through handleRequest:
 * senders already in the roster or already requested are approved at once, and others get a vCard
 * lookup whose nick becomes a stored request. Adds and removes update memory, then Realm, then
 * notify listeners and broadcast the new friend-request count.
 */
package com.cylevel.youchat.callback.subscription;

import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.BroadcastIntents;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.message.Tag;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.RosterManager;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.jivesoftware.smack.packet.Presence;

public class DefaultSubscriptionRegistry
        implements
        SubscriptionRegistry,
        SubscriptionPresenceManager.PresenceHandler {

    /**
     * Insertion-ordered so listeners are called in the order they registered; guarded by this
     * object's monitor.
     */
    private final Set<SubscriptionListener> listeners = new LinkedHashSet<>();
    private SubscriptionWriter writer = new SubscriptionWriter();

    /**
     * Keyed by phone, which is a Tag's codeValue; stays null when the initial load fails.
     */
    private HashMap<String, SubscriptionRequest> subscriptions;

    public DefaultSubscriptionRegistry() {
        try {
            // Runs on the chat Realm thread and returns a plain HashMap, so the Realm objects are
            // read there and not on this thread.
            subscriptions = RealmThreads.getChatThread().execute(new RealmFunction<HashMap<String, SubscriptionRequest>>() {
                @Override
                public HashMap<String, SubscriptionRequest> apply(Realm realm) {
                    final RealmResults<Tag> items = realm.where(Tag.class).findAll();
                    final HashMap<String, SubscriptionRequest> result = new HashMap<>();

                    for (Tag tag : items) {
                        final SubscriptionRequest request = new SubscriptionRequest(tag.getCodeValue(), tag.getTextValue());
                        result.put(tag.getCodeValue(), request);
                    }

                    return result;
                }
            });
        } catch (ExecutionException | InterruptedException e) {
            Log.e("SUB_REQ_MAN", "Sub Req init failed", e);
        }
    }

    /**
     * Calls listeners first, then sends a local broadcast carrying the count after the change.
     */
    private synchronized void notifyAdded(SubscriptionRequest request) {
        for (SubscriptionListener listener : listeners) {
            listener.onSubscriptionAdded(request);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
        broadcastManager.sendBroadcast(BroadcastIntents.createFriendRequestsCountIntent(getCount()));
    }

    private synchronized void notifyRemoved(SubscriptionRequest request) {
        for (SubscriptionListener listener : listeners) {
            listener.onSubscriptionRemoved(request);
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
        broadcastManager.sendBroadcast(BroadcastIntents.createFriendRequestsCountIntent(getCount()));
    }

    /**
     * Accepted means the roster holds a mutual contact for this address; unknown contacts count as
     * not accepted.
     */
    private boolean isAccepted(String phoneD) {
        final RosterManager roster = RosterHolder.getRoster();
        RosterContact contact = roster.getContact(phoneD);
        if (null == contact) {
            return false;
        }

        return contact.isMutual();
    }

    @Override
    public List<SubscriptionRequest> getSubscriptions() {
        // Returns a copy, so callers can iterate without seeing later changes.
        return new ArrayList<>(subscriptions.values());
    }

    @Override
    public void addSubscription(final SubscriptionRequest request) {
        // Adding the same phone again replaces the stored request, so the count does not grow.
        subscriptions.put(request.getPhone(), request);
        writer.saveSubscription(request);
        notifyAdded(request);
    }

    @Override
    public synchronized void addListener(SubscriptionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void register(SubscriptionPresenceManager presenceManager) {
        presenceManager.setHandler(this);
    }

    @Override
    public void removeSubscription(final String phoneNumber) {
        // The Realm delete runs either way, but listeners hear of it only when a request was held
        // in memory.
        final SubscriptionRequest request = subscriptions.remove(phoneNumber);
        writer.removeSubscription(phoneNumber);
        if (null != request) {
            notifyRemoved(request);
        }
    }

    @Override
    public SubscriptionRequest findSubscription(String phoneNumber) {
        return subscriptions.get(phoneNumber);
    }

    @Override
    public synchronized void removeListener(SubscriptionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void handleRequest(final String phone) {
        // Known or already requested senders are approved with subscribed, and also subscribed
        // back unless the contact is already mutual; handling then stops.
        final RosterManager roster = RosterHolder.getRoster();
        if (null != roster.getContact(phone) || roster.isRequested(phone)) {
            final PresenceItem possibleItem = PresenceItem.create(phone, Presence.Type.subscribed);
            WorkerProvider.getMessageWorker().enqueue(possibleItem);

            if (!isAccepted(phone)) {
                final PresenceItem presenceItem = PresenceItem.create(phone, Presence.Type.subscribe);
                WorkerProvider.getMessageWorker().enqueue(presenceItem);
            }

            return;
        }


        final VCardLoader loader = VCardLoaderFactory.create();
        // The one-element array lets the consumer reach its own subscription to cancel it; the
        // null check covers an emission that arrives before subscribe returns.
        final Disposable[] disposables = new Disposable[1];
        disposables[0] = loader.observe().subscribe(new Consumer<Contact>() {
            @Override
            public void accept(Contact contact) {
                if (null == contact) {
                    return;
                }

                // The loader may emit contacts for other addresses; only the one for this phone is
                // handled, and only once.
                if (!contact.getUser().equals(phone)) {
                    return;
                }

                if (null != disposables[0] && !disposables[0].isDisposed()) {
                    disposables[0].dispose();
                }

                final SubscriptionRequest sub = new SubscriptionRequest(phone, contact.getNick());
                addSubscription(sub);
                // A notification is raised only when App.isLoggedIn() is false.
                if (!App.isLoggedIn()) {
                    NotificationHelper.notifyPendingFriendRequests(App.getAppContext());
                }
            }
        });

        // Requested after subscribing so the matching emission is not missed.
        loader.request(phone);

    }

    @Override
    public int getCount() {
        // Number of distinct phones with a pending request.
        return subscriptions.values().size();
    }
}
