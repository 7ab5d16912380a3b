/*
 * Defines the signaling used by GroupCallPeer and others: joining, publishing or subscribing SDP,
 * sending ICE candidates and room sessions, and managing the connection. GroupCallPeer passes its
 * own local offer as the first argument of buildAnswer, with the first stream id. It calls
 * buildOffer with the attendee name, the last stream id and the offer, and treats a null result as
 * stopping the exchange.
 */
package com.cylevel.youchat.groupcall.domain.contracts;

import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.conference.PacketListener;
import com.cylevel.youchat.videosignaling.mymrpc.AddIceCandidateRequest;
import com.cylevel.youchat.videosignaling.mymrpc.JoinMeetingResponse;
import com.cylevel.youchat.videosignaling.mymrpc.PublishMediaRequest;
import com.cylevel.youchat.videosignaling.mymrpc.SubscribeOnPublisherRequest;

public interface CallSignaling {
    JoinMeetingResponse createRequest(String name, MediaState state);
    PublishMediaRequest.PublishMediaResponse buildAnswer(String sdpAnswer, String name);
    SubscribeOnPublisherRequest.SubscribeOnPublisherResponse buildOffer(String roomId, String streamId, String sdpOffer);
    void connect();
    void sendCandidate(AddIceCandidateRequest request);
    void post(Runnable runnable);
    void subscribe(String sessionId, PacketListener listener);
    void disconnect();
    void sendSession(final String roomJid, final MediaState session);
}
