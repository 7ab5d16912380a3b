/*
 * Turns the local group call's events into signals that GroupCallSignalingManager sends to the
 * participant's jid, and turns incoming signals into actions on this device. Propose and invite
 * can ring. offerCall starts the call service unless the signal is history, comes from this user,
 * or repeats the current call. While another call or session is active, it answers with a busy end
 * instead. Accept, end and delete act only on the current call, and only when their sid matches
 * its call id.
 */
package com.cylevel.youchat.groupcall.session;

import android.content.Context;
import android.content.Intent;

import com.cylevel.youchat.App;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.groupcall.data.xmpp.AcceptExtension;
import com.cylevel.youchat.groupcall.data.xmpp.DeleteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallType;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.groupcall.domain.CallParticipant;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.domain.contracts.CallEventListener;
import com.cylevel.youchat.groupcall.service.GroupCallController;
import com.cylevel.youchat.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jxmpp.util.XmppStringUtils;

/**
 * The group call's side of the signalling: the call's events go to its room as signals (the call
 * is the room's jid and names itself by its session id), and the signals other members send, over
 * XMPP or as pushes, ring, join and end the calls of this device. isGreedy marks a signal read
 * from history: it is recorded, but rings nothing.
 */
public class GroupCallMessageSender implements CallEventListener {

    private final GroupCallSignalingManager signaling;

    public GroupCallMessageSender(GroupCallSignalingManager signaling) {
        this.signaling = signaling;
    }

    /**
     * A member id or a jid as the member's bare jid.
     */
    private static String jid(String member) {
        // A value containing @ is taken as a jid and loses any resource; anything else is taken as
        // a local part under the domain youchat. For example, alice becomes alice@youchat and
        // bob@youchat/phone becomes bob@youchat.
        return member.contains("@") ? XmppStringUtils.parseBareJid(member) : XmppStringUtils.completeJidFrom(member, "youchat");
    }

    private static List<String> jids(List<String> members) {
        List<String> jids = new ArrayList<>();
        for (String member : members) {
            jids.add(jid(member));
        }
        return jids;
    }

    private static boolean isSelf(String member) {
        // This is plain string equality with the stored user key, so it matches only when the key
        // has the same bare jid form; member must not be null.
        return AppPreferences.getInstance().getUserKey().equals(jid(member));
    }

    private static boolean includesSelf(List<String> members) {
        for (String member : members) {
            if (isSelf(member)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current call when it is the one the signal names.
     */
    private static GroupCall findCall(String sessionId) {
        GroupCall call = GroupCallProvider.getCallService().getCall();
        // Only one call is tracked. No call, no sid or a different call id all yield null, so
        // signals for any other call are ignored.
        if (call == null || sessionId == null || !sessionId.equals(call.getCallId())) {
            return null;
        }
        return call;
    }

    // Outgoing

    @Override
    public void onCallInitiated(CallParticipant participant, String member) throws SmackException.NotConnectedException {
        // The participant's jid is the destination, and its display name fills the signal's sid
        // slot. The single member is normalised to a bare jid.
        signaling.send(participant.getJid(), new DeleteExtension(participant.getDisplayName(), Collections.singletonList(jid(member))));
    }

    @Override
    public void onCallStarted(CallParticipant participant, String joinKey, HashMap<String, Boolean> presenters, GroupCallType type) throws SmackException.NotConnectedException {
        // The presenter map is rebuilt with normalised jids as keys. If two keys normalise to the
        // same jid, the later one in iteration order wins.
        HashMap<String, Boolean> invited = new HashMap<>();
        for (Map.Entry<String, Boolean> entry : presenters.entrySet()) {
            invited.put(jid(entry.getKey()), entry.getValue());
        }
        signaling.send(participant.getJid(), new InviteExtension(participant.getDisplayName(), joinKey, invited, type));
    }

    @Override
    public void onGroupCallInvite(CallParticipant participant, String joinKey, List<String> participants, GroupCallType type) throws SmackException.NotConnectedException {
        signaling.send(participant.getJid(), new GroupCallProposeExtension(participant.getDisplayName(), joinKey, jids(participants), type));
    }

    @Override
    public void onParticipantsInvited(CallParticipant initiator, List<String> invited) throws SmackException.NotConnectedException {
        signaling.send(initiator.getJid(), new AcceptExtension(initiator.getDisplayName(), jids(invited)));
    }

    @Override
    public void onCallEnded(CallParticipant initiator, List<String> participants, GroupCallDeclineExtension.GroupCallEndReason reason) throws SmackException.NotConnectedException {
        signaling.send(initiator.getJid(), new GroupCallDeclineExtension(initiator.getDisplayName(), jids(participants), reason));
    }

    // Incoming: from is room/member@youchat

    /**
     * A call offered to this user rings unless it is history or comes from this user; while
     * another call goes on, the room is told this user is busy.
     */
    private void offerCall(String from, String sessionId, String joinKey, List<String> participants, boolean isGreedy) {
        // from is room/member, so the bare part is the room a busy reply goes to, and the resource
        // part is the sender.
        String room = XmppStringUtils.parseBareJid(from);
        // History, an own signal or a repeat of the running call return before any reply is sent.
        if (isGreedy || isSelf(XmppStringUtils.parseResource(from)) || findCall(sessionId) != null) {
            return;
        }
        GroupCallController controller = GroupCallProvider.getCallService();
        // Another group call or any active CallSession makes this user busy. A busy reply that
        // fails to send is dropped, and the offer still does not ring.
        if (controller.getCall() != null || CallSession.hasActiveSessions()) {
            try {
                signaling.send(room, new GroupCallDeclineExtension(sessionId,
                        Collections.singletonList(AppPreferences.getInstance().getUserKey()),
                        GroupCallDeclineExtension.GroupCallEndReason.BUSY));
            } catch (SmackException.NotConnectedException ignored) {
            }
            return;
        }
        Context context = App.getAppContext();
        // The ring screen receives the whole from value, not just the room, together with the
        // participants, join key and sid.
        Intent intent = MainChatActivity.createReceiveGroupCallIntent(from, participants, joinKey, sessionId, context);
        controller.startCallService(context, intent);
    }

    @Override
    public void onPeerMessage(String from, GroupCallProposeExtension stanza, boolean isGreedy) {
        // Every propose is recorded, history included, before the code checks whether this user is
        // invited.
        GroupCallProvider.getHistoryRecorder().recordStanza(stanza, from);
        if (includesSelf(stanza.getParticipants())) {
            offerCall(from, stanza.getSessionId(), stanza.getJoinKey(), stanza.getParticipants(), isGreedy);
        }
    }

    @Override
    public void onRoomMessage(String from, InviteExtension stanza, boolean isGreedy) {
        GroupCallProvider.getHistoryRecorder().recordStanza(stanza, from);
        // Only an entry marking this user as presenter rings; a user listed with presenter false
        // is recorded but not offered the call. The loop returns on the first match, so offerCall
        // runs at most once.
        for (Map.Entry<String, Boolean> entry : stanza.getPresenters().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue()) && isSelf(entry.getKey())) {
                offerCall(from, stanza.getSessionId(), stanza.getJoinKey(), stanza.getParticipants(), isGreedy);
                return;
            }
        }
    }

    @Override
    public void onStateUpdate(String from, AcceptExtension stanza, boolean isGreedy) {
        GroupCall call = findCall(stanza.getSessionId());
        if (call != null) {
            // The joining member is the sender's resource, not a member taken from the accept's
            // participant list.
            call.onParticipantJoined(XmppStringUtils.parseResource(from));
        }
    }

    @Override
    public void onCallDeclined(String from, GroupCallDeclineExtension stanza, boolean isGreedy) {
        GroupCall call = findCall(stanza.getSessionId());
        if (call != null) {
            // The leaving member is the sender. Its reason falls back to finished when the end
            // signal has no reason or an unknown one.
            call.onParticipantLeft(XmppStringUtils.parseResource(from), stanza.getReason());
        }
    }

    /**
     * Members removed by the call's initiator; this user's call ends when it is one of them.
     */
    @Override
    public void onJoinUpdate(String from, DeleteExtension stanza, boolean isGreedy) {
        GroupCall call = findCall(stanza.getSessionId());
        // A delete that names only other members leaves this user's call running.
        if (call != null && includesSelf(stanza.getParticipants())) {
            call.endCall();
        }
    }
}
