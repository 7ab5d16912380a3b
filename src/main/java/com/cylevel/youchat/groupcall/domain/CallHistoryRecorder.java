/*
 * Turns group-call signaling stanzas and local call events into CallMessage history entries and
 * hands them to the MucRepository. recordStanza picks a builder by the stanza's runtime type, and
 * recordCallEvent builds from a GroupCall. Every builder returns null when the join key is blank,
 * and save drops null, so no entry is written in that case. Each entry gets a microsecond
 * timestamp used as both its archive id and its archive number.
 */
package com.cylevel.youchat.groupcall.domain;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatRoomInfo;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallExtension;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.muc.repository.MucRepository;

import java.util.Date;
import java.util.UUID;

import org.jxmpp.util.XmppStringUtils;

public class CallHistoryRecorder {

    /**
     * Used only by save, which passes finished messages to it.
     */
    private MucRepository repository;

    public CallHistoryRecorder(MucRepository repository) {
        this.repository = repository;
    }

    /**
     * Scales wall-clock milliseconds to microseconds and adds System.nanoTime() modulo 1000 as the
     * finer part; for example 1,700 ms with a nanoTime ending in 437 gives 1,700,437.
     */
    private static long timestampMicros() {
        return System.currentTimeMillis() * 1000L + (System.nanoTime() % 1000L);
    }

    /**
     * Builds a history entry from an invite stanza: the sender is the bare JID of from, the thread
     * is its resource part, and the room uses the stanza's session id, room JIDs and join key with
     * type 2.
     */
    private CallMessage createRoomMessage(InviteExtension stanza, String from) {
        if (Strings.isEmptyOrWhitespace(stanza.getJoinKey())) return null;

        Date date = new Date();
        ChatRoomInfo room = new ChatRoomInfo(stanza.getSessionId(), 2, stanza.getRoomJids(), stanza.getJoinKey());
        CallMessage m = null;
        String threadId = XmppStringUtils.parseResource(from);
        // When XmppStringUtils.isBareJid rejects the thread id, it is rebuilt with the fixed "youchat"
        // domain.
        if(!XmppStringUtils.isBareJid(threadId))
        {
            threadId = XmppStringUtils.completeJidFrom(threadId, "youchat");
        }
        String sender = XmppStringUtils.parseBareJid(from);

        // UUID.fromString throws IllegalArgumentException when the session id is not in UUID form,
        // so such a stanza records nothing and the exception reaches the caller.
        m = new CallMessage(UUID.fromString(stanza.getSessionId()), sender, date, threadId, "", room);

        // A single value feeds both the archive id (as text) and the archive number, so the two
        // always match.
        long timestamp = timestampMicros();
        m.setArchiveId(String.valueOf(timestamp));
        m.setArchiveNumber(timestamp);
        m.setGroup(true);
        return m;
    }

    /**
     * Builds the same kind of entry as createRoomMessage, but from a propose stanza.
     */
    private CallMessage createPeerMessage(GroupCallProposeExtension stanza, String from) {
        if (Strings.isEmptyOrWhitespace(stanza.getJoinKey())) return null;

        Date date = new Date();
        ChatRoomInfo room = new ChatRoomInfo(stanza.getSessionId(), 2, stanza.getRoomJids(), stanza.getJoinKey());
        CallMessage m;
        // For example, from "room@conf/alice" gives the thread "alice", which is not a bare JID
        // and becomes "alice@youchat", while the sender is "room@conf".
        String threadId = XmppStringUtils.parseResource(from);
        if(!XmppStringUtils.isBareJid(threadId))
        {
            threadId = XmppStringUtils.completeJidFrom(threadId, "youchat");
        }
        String sender = org.jxmpp.util.XmppStringUtils.parseBareJid(from);
        m = new CallMessage(UUID.fromString(stanza.getSessionId()), sender, date, threadId, "", room);
        long timestamp = timestampMicros();
        m.setArchiveId(String.valueOf(timestamp));
        m.setArchiveNumber(timestamp);
        m.setGroup(true);
        return m;
    }

    /**
     * The null check is what lets the builders return null to mean that nothing should be stored.
     */
    private void save(CallMessage m) {
        if (m == null) return;
        repository.sendCallMessage(m);
    }

    /**
     * Unlike the stanza builders, the sender is the local JID, the thread is the call initiator
     * and the room type comes from the caller.
     */
    private CallMessage createRecordMessage(GroupCall call, int recordType)
    {
        if (Strings.isEmptyOrWhitespace(call.getJoinKey())) return null;
        // Uses the call's start time when it has one, so the entry is dated at the call start
        // rather than when it is recorded.
        Date date = call.getStartTime() == null ? new Date() : call.getStartTime();
        ChatRoomInfo room = new ChatRoomInfo(call.getCallId(), recordType, call.getMucMembers(), call.getJoinKey());
        CallMessage m = null;
        String threadId = call.getInitiatorJid();
        if(!XmppStringUtils.isBareJid(threadId))
        {
            threadId = XmppStringUtils.completeJidFrom(threadId, "youchat");
        }
        m = new CallMessage(UUID.fromString(call.getCallId()), call.getLocalJid(), date, threadId, "", room);

        long timestamp = timestampMicros();
        m.setArchiveId(String.valueOf(timestamp));
        m.setArchiveNumber(timestamp);
        m.setGroup(true);
        return m;
    }

    /**
     * The second instanceof check runs after the first, so a stanza of both types is recorded as
     * an invite; any other type, including null, leaves m null and nothing is saved.
     */
    public void recordStanza(GroupCallExtension stanza, String from) {
        CallMessage m = null;
        if (stanza instanceof GroupCallProposeExtension ) {
            m = createPeerMessage((GroupCallProposeExtension)stanza, from);
        }

        if (stanza instanceof InviteExtension) {
            m = createRoomMessage((InviteExtension)stanza, from);
        }
        save(m);
    }

    /**
     * Builds and stores one entry per call; a blank join key records nothing.
     */
    public void recordCallEvent(GroupCall call, int recordType) {
        save(createRecordMessage(call, recordType));
    }
}
