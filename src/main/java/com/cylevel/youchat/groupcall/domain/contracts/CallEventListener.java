/*
 * Defines the callbacks for group-call events. The first five take a participant and call details
 * and may throw NotConnectedException. The rest take the sender's JID, the received stanza and an
 * isGreedy flag: one callback each for decline, accept, delete, invite and propose stanzas.
 */
package com.cylevel.youchat.groupcall.domain.contracts;

import com.cylevel.youchat.groupcall.data.xmpp.AcceptExtension;
import com.cylevel.youchat.groupcall.data.xmpp.DeleteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallType;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.groupcall.domain.CallParticipant;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;

public interface CallEventListener {

    void onCallInitiated(CallParticipant participant, String streamId) throws SmackException.NotConnectedException;

    void onCallStarted(CallParticipant participant, String roomId, HashMap<String, Boolean> presenters, GroupCallType state) throws SmackException.NotConnectedException;

    void onGroupCallInvite(CallParticipant participant, String roomJid, List<String> participants, GroupCallType state) throws SmackException.NotConnectedException;

    void onParticipantsInvited(CallParticipant initiator, List<String> invited) throws SmackException.NotConnectedException;

    void onCallEnded(CallParticipant initiator, List<String> defunent, GroupCallDeclineExtension.GroupCallEndReason state) throws SmackException.NotConnectedException;

    void onCallDeclined(String fromJid, GroupCallDeclineExtension stanza, boolean isGreedy);

    void onStateUpdate(String fromJid, AcceptExtension stanza, boolean isGreedy);

    void onJoinUpdate(String fromJid, DeleteExtension stanza, boolean isGreedy);

    void onRoomMessage(String fromJid, InviteExtension stanza, boolean isGreedy);

    void onPeerMessage(String fromJid, GroupCallProposeExtension stanza, boolean isGreedy);
}
