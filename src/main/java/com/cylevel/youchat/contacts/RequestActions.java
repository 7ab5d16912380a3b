/*
 * Does the work of answering a friend request. Every action first cancels the request's
 * notification. Accept and decline also drop the request from the sync manager, then hand presence
 * items to the message pipeline rather than sending them directly.
 */
package com.cylevel.youchat.contacts;

import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.notifications.NotificationHelper;

import org.jivesoftware.smack.packet.Presence;

public class RequestActions {


    public void acceptRequest(String jid  ) {
        NotificationHelper.cancelFriendRequestNotification(App.getAppContext(), jid);

        ServiceLocator.getSyncManager().removeSubscription(jid);
        // Marks the jid as requested in the roster before the subscribe below is queued.
        RosterHolder.getRoster().markRequested(jid);

        PipelineScheduler pipelineScheduler = WorkerProvider.getMessageWorker();

        // subscribed approves the other user's request and subscribe asks for a subscription in
        // return; they are queued in that order, followed by the contact entry.
        PresenceItem presenceItem1 = PresenceItem.create(jid, Presence.Type.subscribed);
        PresenceItem presenceItem2 = PresenceItem.create(jid, Presence.Type.subscribe);

        ContactSetItem contactSetItem = ContactSetItem.create(jid, null);
        pipelineScheduler.enqueue(presenceItem1);
        pipelineScheduler.enqueue(presenceItem2);
        pipelineScheduler.enqueue(contactSetItem);


    }

    /**
     * Cancels the notification and only tells the user they are offline; the request itself is
     * left registered.
     */
    public void showOffline(String jid) {
        NotificationHelper.cancelFriendRequestNotification(App.getAppContext(), jid);
        Toast.makeText(App.getAppContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
    }

    public void declineRequest(String jid) {


        NotificationHelper.cancelFriendRequestNotification(App.getAppContext(), jid);
        ServiceLocator.getSyncManager().removeSubscription(jid);

        // unsubscribe withdraws this user's own subscription and unsubscribed refuses the other
        // user's, so neither side is left subscribed.
        PresenceItem presenceItem = PresenceItem.create(jid, Presence.Type.unsubscribe );
        WorkerProvider.getMessageWorker().enqueue(presenceItem);

        PresenceItem presenceItem2 = PresenceItem.create(jid, Presence.Type.unsubscribed );
        WorkerProvider.getMessageWorker().enqueue(presenceItem2);

    }
}
