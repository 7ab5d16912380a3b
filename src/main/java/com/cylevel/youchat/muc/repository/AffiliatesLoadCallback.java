/*
 * Receives the stored room model from loadRoomAsync's detail read, keeps it in a shared one-slot
 * array and reports it to the caller. It then starts a conversation lookup whose
 * ProfileLoadCallback and ProfileUpdateRunnable reuse that array for a remote member load.
 */
package com.cylevel.youchat.muc.repository;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.muc.view.MucScanModel;

class AffiliatesLoadCallback implements ResultCallback<MucScanModel> {
  final MucRepository repository;
  final MucScanModel[] results;
  final ResultCallback<MucScanModel> callback;
  final String roomJid;

  AffiliatesLoadCallback(MucRepository repository, MucScanModel[] results,
                         ResultCallback<MucScanModel> callback, String roomJid) {
    this.repository = repository;
    this.results = results;
    this.callback = callback;
    this.roomJid = roomJid;
  }

  @Override
  public void onResult(MucScanModel chatRoom) {
    if (chatRoom != null) {
      // A null result keeps the blank model loadRoomAsync placed in slot 0, so the later member
      // load still has a model to fill.
      results[0] = chatRoom;
    }
    if (callback != null) {
      callback.onResult(chatRoom);
    }
    repository.store.getChatRoomAsync(roomJid,
            new ProfileLoadCallback(this));
  }

}
