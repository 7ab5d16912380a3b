/*
 * Checks the stored conversation before an affiliate refresh. A missing or muted conversation
 * stops it; otherwise XmppReadyRunnable is posted to the out handler, which loads members only if
 * the XMPP source is connected.
 */
package com.cylevel.youchat.muc.repository;

import android.util.Log;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.util.threading.HandlerHolder;

class AffiliatesUpdateCallback implements ResultCallback<Conversation> {
    final MucRepository repository;
    final String roomJid;

    AffiliatesUpdateCallback(MucRepository repository, String roomJid) {
        this.repository = repository;
        this.roomJid = roomJid;
    }

    @Override
    public void onResult(Conversation chatRoom) {
        if (chatRoom == null || chatRoom.isMuted()) {
            return;
        }
        Log.d("MUC_REPOSITORY", "Update affiliates");
        // Posting moves the connection check and the network work onto the out handler's thread.
        HandlerHolder.getOutHandler().post(new XmppReadyRunnable(this));
    }

}
