/*
 * Value pair of a requester's phone and display name.
 */
package com.cylevel.youchat.callback.subscription;

public class SubscriptionRequest {
    private String phone;
    private String name;

    public SubscriptionRequest(final String phone, final String name) {
        this.phone = phone;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Equality uses the phone only, so two requests for one phone with different names are equal;
     * a null phone throws NullPointerException here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (null == obj) {
            return false;
        }
        if (obj instanceof SubscriptionRequest) {
            final SubscriptionRequest sub = (SubscriptionRequest) obj;
            return phone.equals(sub.getPhone());
        }

        return false;
    }
}
