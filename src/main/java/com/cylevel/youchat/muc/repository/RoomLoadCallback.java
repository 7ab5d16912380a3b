/*
 * Continues loadRoom after the stored conversation is read. A present, unmuted room posts
 * RoomUpdateRunnable to the out handler, which reads the jid, the one-slot result array and the
 * caller's callback held here.
 */
package com.cylevel.youchat.muc.repository;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.util.threading.HandlerHolder;

class RoomLoadCallback implements ResultCallback<Conversation> {
  final MucRepository repository;
  final String roomJid;
  final MucScanModel[] results;
  final ResultCallback<MucScanModel> callback;

  RoomLoadCallback(MucRepository repository, String roomJid, MucScanModel[] results, ResultCallback<MucScanModel> callback) {
    this.repository = repository;
    this.roomJid = roomJid;
    this.results = results;
    this.callback = callback;
  }

  @Override
  public void onResult(Conversation chatRoom) {
    // Neither early exit reports anything, so a missing or muted room never reaches the caller's
    // callback.
    if (chatRoom == null || chatRoom.isMuted()) return;
    HandlerHolder.getOutHandler().post(new RoomUpdateRunnable(this));
  }

}
