/*
 * Wraps one WebRTC PeerConnection for a single Attendee and drives its SDP and ICE exchange
 * through CallSignaling. Instances are built only by PeerFactory.createCall, which creates the
 * connection and links both observers and the signaling back to the peer. After createOffer,
 * SessionObserver sends the local offer either as a publish (answering, first stream id) or as a
 * subscribe (last stream id). It then applies the local offer and the remote answer and replays
 * any queued ICE candidates. PeerObserver forwards local candidates with the same stream choice
 * and reports remote streams to the listener.
 */
package com.cylevel.youchat.groupcall.domain;

import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.groupcall.domain.contracts.CallSignaling;
import com.cylevel.youchat.videosignaling.mymrpc.AddIceCandidateRequest;
import com.cylevel.youchat.videosignaling.mymrpc.Attendee;
import com.cylevel.youchat.videosignaling.mymrpc.PublishMediaRequest;
import com.cylevel.youchat.videosignaling.mymrpc.SubscribeOnPublisherRequest;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class GroupCallPeer {
    private Attendee client;

    private PeerConnection peerConnection;
    private SessionObserver sessionObserver;
    private MediaStream remoteStream;
    private MediaConstraints mediaConstraints;


    private CallStreamListener listener;
    private CallSignaling signaling;
    /**
     * Remote candidates that arrive before a remote description exists wait here until
     * onCreateSuccess applies the answer.
     */
    private List<IceCandidate> pendingCandidates = new ArrayList<>();

    /**
     * Private so that a peer is only made through PeerFactory, which sets the connection,
     * observers, constraints and signaling.
     */
    private GroupCallPeer(Attendee client) {
        this.client = client;
    }

    public MediaState getSession() {
        return client.getMediaState();
    }

    public void setSession(MediaState session) {
        client.setMediaState(session);
    }

    public void setListener(CallStreamListener listener) {
        this.listener = listener;
    }

    public void setClient(Attendee client){
        this.client = client;
    }

    /**
     * Appends roomId to the attendee's stream list, so it can become the last stream, which the
     * subscribe path uses.
     */
    public void setRoomId(String roomId) {
        this.client.addStream(roomId);
    }

    /**
     * A remote candidate cannot be applied before the remote description is set, so it is queued
     * until then; this needs a non-null peerConnection from the factory.
     */
    public void addCandidate(IceCandidate candidate) {
        if(peerConnection.getRemoteDescription()==null) {
            pendingCandidates.add(candidate);
        } else
            peerConnection.addIceCandidate(candidate);
    }

    /**
     * Asks for an offer with the shared observer and constraints, just as createOffer does.
     */
    public void startOffer(MediaStream localStream)
        {
            peerConnection.createOffer(sessionObserver, mediaConstraints);
        }

    public MediaStream getRemoteStream() {
        return remoteStream;
    }

    public Attendee getClient() {
        return client;
    }

    public String getRoomId() {
        return client.getName();
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public List<String> getParticipantIds() {
        return client.getStreams();
    }

    /**
     * The offer comes back asynchronously in SessionObserver.onCreateSuccess, which performs the
     * signaling round trip.
     */
    public void createOffer() {
        peerConnection.createOffer(sessionObserver, mediaConstraints);
    }

    private static class SessionObserver implements SdpObserver {
        /**
         * Copied from the isYou flag in createCall; true selects the publish path, false the
         * subscribe path.
         */
        private boolean answering = false;
        private GroupCallPeer owner;

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            Attendee client = owner.client;
            List<String> streams = client.getStreams();
            // With no stream ids there is nothing to address the request to, so no description is
            // set.
            if(streams.isEmpty()) {
                return;
            }

            SessionDescription remoteDescription;
            if (answering){
                // For example, with streams ["a", "b"] the publish path sends the offer for "a"
                // and the subscribe path for "b"; a null response stops the exchange before any
                // description is set.
                PublishMediaRequest.PublishMediaResponse response = owner.signaling.buildAnswer(sdp.description, streams.get(0));
                if(response==null)
                    return;
                remoteDescription = new SessionDescription(SessionDescription.Type.ANSWER, response.getSdpAnswer());
                // The local offer is set before the remote description, and both server replies
                // are applied as ANSWER because this side created the offer.
                owner.peerConnection.setLocalDescription(this, sdp);
                owner.peerConnection.setRemoteDescription(this, remoteDescription);
                for(IceCandidate candidate: owner.pendingCandidates) {
                    owner.peerConnection.addIceCandidate(candidate);
                }
            } else {
                SubscribeOnPublisherRequest.SubscribeOnPublisherResponse response = owner.signaling.buildOffer(client.getName(), streams.get(streams.size()-1), sdp.description);
                if(response==null)
                    return;
                remoteDescription = new SessionDescription(SessionDescription.Type.ANSWER, response.getSdpAnswer());
                owner.peerConnection.setLocalDescription(this, sdp);
                owner.peerConnection.setRemoteDescription(this, remoteDescription);
                // The subscribe path also flushes the queued candidates.
                if(!owner.pendingCandidates.isEmpty()) {
                    for(IceCandidate candidate: owner.pendingCandidates) {
                        owner.peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        }

        @Override
        public void onSetSuccess() {

        }

        @Override
        public void onSetFailure(String s) {

        }
    }

    /**
     * Forwards connection events to the owner; only the candidate and added-stream callbacks act.
     */
    private static class PeerObserver implements PeerConnection.Observer {

        GroupCallPeer owner;

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            String connectionId = owner.getRoomId();
            List<String> streams = owner.getParticipantIds();
            if(streams.isEmpty()) return;
            // Uses the same stream choice as SessionObserver, so each candidate follows the stream
            // its offer was negotiated for.
            String streamId = owner.sessionObserver.answering ? streams.get(0) : streams.get(streams.size()-1);
            // The candidate is addressed by the attendee name as connection id and by the stream id
            // used in negotiation.
            AddIceCandidateRequest.IceCandidateRequestBuilder builder = new AddIceCandidateRequest.IceCandidateRequestBuilder(connectionId);
            builder.setSdpMid(iceCandidate.sdpMid);
            builder.setSdpMLineIndex(iceCandidate.sdpMLineIndex);
            builder.setStreamId(streamId);
            builder.setCandidate(iceCandidate.sdp);
            AddIceCandidateRequest request = builder.build();
            owner.signaling.sendCandidate(request);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // The stream is stored before the listener runs, so getRemoteStream already returns it
            // during the callback.
            owner.remoteStream = mediaStream;
            if(owner.listener!=null) {
                owner.listener.onStreamAdded(owner, mediaStream);
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

    }

    /**
     * Holds the connection factory, ICE servers and signaling shared by every peer it creates.
     */
    static class PeerFactory {
        private PeerConnectionFactory factory;
        private List<PeerConnection.IceServer> iceServers;
        private CallSignaling signaling;

        public PeerFactory(PeerConnectionFactory factory, List<PeerConnection.IceServer> iceServers, CallSignaling signaling) {
            this.factory = factory;
            this.iceServers = iceServers;
            this.signaling = signaling;
        }

        GroupCallPeer createCall(Attendee client, MediaStream localStream, boolean isYou) {
            GroupCallPeer call = new GroupCallPeer(client);
            PeerObserver peerObserver = new PeerObserver();

            SessionObserver sessionObserver = new SessionObserver();
            sessionObserver.answering = isYou;
            sessionObserver.owner = call;

            // A null connection is possible here; the local stream is then not added.
            call.peerConnection = factory.createPeerConnection(iceServers, peerObserver);
            if(call.peerConnection != null && localStream != null) {
                call.peerConnection.addStream(localStream);
            }


            peerObserver.owner = call;
            call.sessionObserver = sessionObserver;
            // Offers are created with empty media constraints.
            call.mediaConstraints = new MediaConstraints();
            call.signaling = signaling;
            return call;
        }


    }


}
