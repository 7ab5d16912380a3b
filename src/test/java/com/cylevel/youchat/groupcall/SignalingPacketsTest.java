/*
 * Checks how PacketParser, pending calls and ResponseQueue cooperate. A request's pending call
 * must be registered under its id before a reply with that id is parsed. A registered reply is
 * read into the typed response for that request, and a ResponseQueue bound to an id hands back
 * only a matching reply, or null once its wait runs out. Packets without an id are read by their
 * method name into notification objects.
 */
package com.cylevel.youchat.groupcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.videosignaling.mymrpc.JoinMeetingRequest;
import com.cylevel.youchat.videosignaling.mymrpc.JoinMeetingResponse;
import com.cylevel.youchat.videosignaling.mymrpc.MymRpcPacket;
import com.cylevel.youchat.videosignaling.mymrpc.MymRpcResponse;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.AttendeeStateChangedNotification;
import com.cylevel.youchat.videosignaling.mymrpc.PacketParser;
import com.cylevel.youchat.videosignaling.mymrpc.PingRequest;
import com.cylevel.youchat.videosignaling.mymrpc.ResponseQueue;

import org.junit.Test;

/**
 * The rules the conference client rests on: a reply reaches only the caller waiting for its
 * request, a pong counts as an answer, and the server's notifications are read by their method.
 */
public class SignalingPacketsTest {

    /**
     * Media-state JSON whose %s fills in microphoneMuted. Formatting it with "true" yields a muted
     * microphone, which the assertions read back through isMicrophoneMuted.
     */
    private static final String STATE = "{\"microphoneFound\":true,\"cameraFound\":true,\"microphoneAccepted\":true,"
            + "\"cameraAccessAccepted\":true,\"microphoneMuted\":%s,\"cameraMuted\":true}";

    @Test
    public void aReplyReachesOnlyTheCallerOfItsRequest() throws Exception {
        PacketParser parser = new PacketParser();
        JoinMeetingRequest join = new JoinMeetingRequest("join-token", new MediaState.Builder().build());
        // Registration lets the parser read a reply with this id as a join result. The later parse
        // shows that once the call is no longer registered, the same id comes back typed as an
        // error.
        parser.addPending(join.getId(), join.newPendingCall());
        ResponseQueue waiting = new ResponseQueue(join.getId());
        // This queue waits for an id one above the join's, so the join reply must not match it.
        ResponseQueue other = new ResponseQueue(join.getId() + 1);

        MymRpcResponse reply = (MymRpcResponse) parser.parse("{\"jsonrpc\":\"2.0\",\"id\":" + join.getId() + ",\"result\":{"
                + "\"name\":\"100001\",\"role\":1,\"joinedAt\":1,\"showAttendees\":true,\"meetingLasts\":0,"
                + "\"maxChatMsgLen\":1000,\"videoQualityIndex\":1,\"videoBitrate\":500000,\"sessionId\":\"s\","
                + "\"attendees\":[{\"name\":\"100001\",\"role\":1,\"joinedAt\":1,\"streams\":[]},"
                + "{\"name\":\"100002\",\"role\":1,\"joinedAt\":2,\"mediaState\":" + String.format(STATE, "true")
                + ",\"streams\":[{\"id\":\"webcam-2\"}]}]}}");
        // The same reply object is offered to both queues; only the queue whose id matches may
        // return it.
        waiting.enqueue(reply);
        other.enqueue(reply);

        JoinMeetingResponse joined = waiting.awaitResponse(100);
        // assertSame proves the queue returns the parsed object itself, already typed as a
        // JoinMeetingResponse.
        assertSame(reply, joined);
        assertEquals("100001", joined.getName());
        assertEquals("100002", joined.getAttendees().get(1).getName());
        assertTrue(joined.getAttendees().get(1).getMediaState().isMicrophoneMuted());
        // The second attendee lists a single stream, so its last stream is webcam-2.
        assertEquals("webcam-2", joined.getAttendees().get(1).getLastStream());
        // A wait on a queue with no matching reply ends in null rather than an exception.
        assertNull(other.awaitResponse(50));

        // The same reply again finds no caller waiting: it no longer counts as an answer.
        MymRpcResponse again = (MymRpcResponse) parser.parse("{\"jsonrpc\":\"2.0\",\"id\":" + join.getId() + ",\"result\":{}}");
        // The first parse used up the registered call, so a repeated reply is typed ERROR even
        // though it carries a result.
        assertEquals(MymRpcResponse.ResponseType.ERROR, again.getResponseType());
    }

    @Test
    public void aPongAnswersAPing() throws Exception {
        PacketParser parser = new PacketParser();
        PingRequest ping = new PingRequest(30000);
        parser.addPending(ping.getId(), ping.newPendingCall());

        // A result holding the value pong, for the ping's id, reads as a successful answer.
        MymRpcResponse pong = (MymRpcResponse) parser.parse("{\"jsonrpc\":\"2.0\",\"id\":" + ping.getId() + ",\"result\":{\"value\":\"pong\"}}");
        // An error object under the same id is typed ERROR.
        MymRpcResponse failed = (MymRpcResponse) parser.parse("{\"jsonrpc\":\"2.0\",\"id\":" + ping.getId() + ",\"error\":{\"code\":-32000}}");

        assertEquals(MymRpcResponse.ResponseType.SUCCESSFUL, pong.getResponseType());
        assertEquals(ping.getId(), pong.getId());
        assertEquals(MymRpcResponse.ResponseType.ERROR, failed.getResponseType());
    }

    @Test
    public void notificationsAreReadByTheirMethod() {
        PacketParser parser = new PacketParser();

        // A notification carries a method and params but no id, so no pending call is needed to
        // read it.
        MymRpcPacket state = parser.parse("{\"jsonrpc\":\"2.0\",\"method\":\"attendeeStateChanged\",\"params\":"
                + "{\"name\":\"100002\",\"mediaState\":" + String.format(STATE, "true") + "}}");
        MymRpcPacket unknown = parser.parse("{\"jsonrpc\":\"2.0\",\"method\":\"chatMessage\",\"params\":{}}");

        // Notifications come back typed REQUEST, and are then cast to the class chosen by their
        // method.
        assertEquals(MymRpcPacket.Type.REQUEST, state.getType());
        AttendeeStateChangedNotification changed = (AttendeeStateChangedNotification) state;
        assertEquals("100002", changed.getName());
        assertTrue(changed.getMediaState().isMicrophoneMuted());
        // An unrecognised method parses to null, so callers must check for null before using the
        // packet.
        assertNull(unknown);
    }
}
