/*
 * Finishes loadRoom on the out handler. If the XMPP source is connected, it fills slot 0 with
 * remote members, stores it and hands it to the caller; otherwise the request is dropped.
 */
package com.cylevel.youchat.muc.repository;

class RoomUpdateRunnable implements Runnable {
    final RoomLoadCallback room;

    RoomUpdateRunnable(RoomLoadCallback room) {
        this.room = room;
    }

    @Override
    public void run() {
        MucRepository repository = room.repository;
        if (repository.remoteSource == null || !repository.remoteSource.isConnected()) {
            return;
        }
        repository.remoteSource.loadMembers(room.roomJid, room.results[0]);
        repository.store.updateRoomInfo(room.results[0]);
        if (room.callback != null) {
            room.callback.onResult(room.results[0]);
        }
    }
}
