/*
 * Callbacks fired after a subscription request is added or removed.
 */
package com.cylevel.youchat.callback.subscription;

public interface SubscriptionListener {
    void onSubscriptionAdded(SubscriptionRequest request);

    void onSubscriptionRemoved(SubscriptionRequest request);
}
