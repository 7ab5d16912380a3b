/*
 * Store of pending subscription requests keyed by phone, with change listeners and a hook for
 * receiving presence requests.
 */
package com.cylevel.youchat.callback.subscription;

import java.util.List;

public interface SubscriptionRegistry {
    List<SubscriptionRequest> getSubscriptions();

    void addSubscription(SubscriptionRequest request);

    void addListener(SubscriptionListener listener);

    void register(SubscriptionPresenceManager presenceManager);

    void removeSubscription(String phone);

    SubscriptionRequest findSubscription(String phone);

    void removeListener(SubscriptionListener listener);

    int getCount();
}
