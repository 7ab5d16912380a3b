/*
 * A click listener holding a fragment and one peer. Each tap calls the fragment's
 * confirmRemoveUser with that peer's room id, read at click time.
 */
package com.cylevel.youchat.groupcall.ui;

import android.view.View;

import com.cylevel.youchat.groupcall.domain.GroupCallPeer;

class RemoveParticipantOnClickListener implements View.OnClickListener {

    final GroupCallFragment owner;
    final GroupCallPeer participant;

    RemoveParticipantOnClickListener(GroupCallFragment owner, GroupCallPeer participant) {
        this.owner = owner;
        this.participant = participant;
    }

    @Override
    public void onClick(View view) {
        owner.confirmRemoveUser(participant.getRoomId());
    }
}
