/*
 * What the requests presenter drives: the full list, single added or removed requests, and whether
 * updates should be sent.
 */
package com.cylevel.youchat.contacts;

import com.cylevel.youchat.callback.subscription.SubscriptionRequest;

import java.util.List;

public interface RequestsView {
    void updateRequest(SubscriptionRequest subscriptionRequest, boolean removed);

    boolean isShown();

    void setRequests(List<SubscriptionRequest> subscriptions);
}
