package com.cylevel.youchat.muc.view.mucInfo;

import com.cylevel.youchat.vcard2.VCardLoader;

/**
 * Requests the vCard for the lookup's JID. The result arrives at the subscription that
 * OwnerLookupTask set up.
 */
class OwnerSetRunnable implements Runnable {

    final OwnerLookupTask lookupTask;
    final VCardLoader loader;

    /**
     * Creates an instance with the given values.
     *
     * @param lookupTask The value to set for the lookupTask field.
     * @param loader     The value to set for the loader field.
     */
    OwnerSetRunnable(OwnerLookupTask lookupTask, VCardLoader loader) {
        this.lookupTask = lookupTask;
        this.loader = loader;
    }


    @Override
    public void run() {
        loader.request(lookupTask.jid);
    }
}
