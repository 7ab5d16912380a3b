/*
 * Second stage of loadRoomAsync. After the conversation lookup, a missing or muted room ends the
 * chain; otherwise ProfileUpdateRunnable is posted to the out handler, carrying the first stage's
 * state.
 */
package com.cylevel.youchat.muc.repository;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.util.threading.HandlerHolder;

class ProfileLoadCallback implements ResultCallback<Conversation> {
    final AffiliatesLoadCallback affiliates;

    ProfileLoadCallback(AffiliatesLoadCallback affiliates) {
        this.affiliates = affiliates;
    }

    @Override
    public void onResult(Conversation chatRoom) {
        if (chatRoom == null || chatRoom.isMuted()) {
            return;
        }
        HandlerHolder.getOutHandler().post(new ProfileUpdateRunnable(this));
    }
}
