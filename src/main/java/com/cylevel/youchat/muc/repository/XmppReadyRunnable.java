/*
 * Runs the affiliate refresh that AffiliatesUpdateCallback posts. With a connected XMPP source, it
 * loads members into a fresh model and stores it, then calls refreshRoom so the open chat and the
 * info screens reread the room.
 */
package com.cylevel.youchat.muc.repository;

import android.util.Log;

import com.cylevel.youchat.muc.view.MucScanModel;

class XmppReadyRunnable implements Runnable {
    final AffiliatesUpdateCallback owner;

    XmppReadyRunnable(AffiliatesUpdateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MucRepository repository = owner.repository;
        if (repository.remoteSource == null || !repository.remoteSource.isConnected()) {
            return;
        }
        Log.d("MUC_REPOSITORY", "Xmpp ready");
        MucScanModel room = new MucScanModel();
        repository.remoteSource.loadMembers(owner.roomJid, room);
        repository.store.updateRoomInfo(room);
        repository.refreshRoom(owner.roomJid);
    }
}
