/*
 * Final stage of loadRoomAsync, run on the out handler. With a connected XMPP source, it loads
 * members into the shared model, stores the model and calls the caller's callback a second time;
 * without a connection it does nothing.
 */
package com.cylevel.youchat.muc.repository;

class ProfileUpdateRunnable implements Runnable {
    final ProfileLoadCallback profile;

    ProfileUpdateRunnable(ProfileLoadCallback profile) {
        this.profile = profile;
    }

    @Override
    public void run() {
        AffiliatesLoadCallback affiliates = profile.affiliates;
        MucRepository repository = affiliates.repository;
        if (repository.remoteSource == null || !repository.remoteSource.isConnected()) {
            return;
        }
        repository.remoteSource.loadMembers(affiliates.roomJid, affiliates.results[0]);
        repository.store.updateRoomInfo(affiliates.results[0]);
        if (affiliates.callback != null) {
            affiliates.callback.onResult(affiliates.results[0]);
        }
    }
}
