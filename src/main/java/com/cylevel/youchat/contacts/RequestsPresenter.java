/*
 * Connects the subscription registry to a RequestsView. start registers for changes and pushes the
 * current list, and each added or removed request is forwarded as a single update, but only while
 * the view reports that it is shown. Accepting or declining removes the request from the registry
 * before RequestActions sends the answer, and stop unregisters the listener.
 */
package com.cylevel.youchat.contacts;

import com.cylevel.youchat.callback.subscription.SubscriptionListener;
import com.cylevel.youchat.callback.subscription.SubscriptionRegistry;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.roster.manager.RosterHolder;

import java.util.List;

public class RequestsPresenter implements RequestsController, SubscriptionListener {


    private final SubscriptionRegistry repository;
    private final RequestsView view;

    private final RequestActions actions = new RequestActions();

    public RequestsPresenter(SubscriptionRegistry repository, RequestsView view) {


        this.repository = repository;
        this.view = view;
    }

    @Override
    public void start() {
        // Listening starts before the list is read, so a request added in between is not missed.
        repository.addListener(this);
        List<SubscriptionRequest> all = repository.getSubscriptions();
        // A view that is not shown gets no list; the next start delivers it again.
        if (view.isShown()) {
            view.setRequests(all);
        }
    }

    @Override
    public void onSubscriptionAdded(SubscriptionRequest subscriptionRequest) {
        if (view.isShown()) {
            view.updateRequest(subscriptionRequest, false);
        }
    }

    @Override
    public void accept(String jid) {
        repository.removeSubscription(jid);
        RosterHolder.getRoster().markRequested(jid);
        actions.acceptRequest(jid);
    }

    @Override
    public void decline(String jid) {
        repository.removeSubscription(jid);
        actions.declineRequest(jid);
    }


    @Override
    public void stop() {
        repository.removeListener(this);
    }

    @Override
    public void onSubscriptionRemoved(SubscriptionRequest subscriptionRequest) {
        if (view.isShown()) {
            view.updateRequest(subscriptionRequest, true);
        }
    }
}
