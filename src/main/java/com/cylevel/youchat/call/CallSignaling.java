/*
 * Defines the callbacks that a call screen and the signaling layer exchange, plus two value
 * holders for a call. CallListener reports how a call ends up, SignalingObserver reports signaling
 * events, and IceCandidateListener receives ICE candidates and session descriptions. CallSession
 * bundles the call direction, a session description and a candidate list with an ICE server list
 * that its constructor fills. PeerInfo describes the other party.
 */
package com.cylevel.youchat.call;

import com.cylevel.youchat.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface CallSignaling {

    interface CallListener {
        void onCallConnected();

        void onCallEnded();

        void onCallDeclined();
    }

    interface SignalingObserver {
        void onConnected();

        void onSessionReceived(CallSession callSession);

        /**
         * Only the peer id is passed; the description itself is not part of this callback.
         */
        void onRemoteSdp(String peerId);

        void onRemoteMuted(boolean muted);

        void onError(String error);
    }

    interface IceCandidateListener {
        void onIceCandidate(IceCandidate iceCandidate);

        void onIceCandidates(IceCandidate[] iceCandidates);

        void onSessionDescription(SessionDescription sessionDescription);
    }

    class CallSession {

        /**
         * These are static, so every session shares the same three STUN entries.
         */
        private static final PeerConnection.IceServer stunServer1 = new PeerConnection.IceServer("stun:stun1.callservice.example:3478");
        private static final PeerConnection.IceServer stunServer2 = new PeerConnection.IceServer("stun:stun2.callservice.example:3478");
        private static final PeerConnection.IceServer stunServer3 = new PeerConnection.IceServer("stun:stun3.callservice.example:3478");

        /**
         * The constructor fills this list for each instance: the three STUN servers first, then
         * one TURN server, four entries in all.
         */
        public final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        public final boolean outgoing;
        public final SessionDescription sessionDescription;
        public final List<IceCandidate> iceCandidates;

        public CallSession(boolean outgoing, String serverConfigs, SessionDescription sessionDescription, List<IceCandidate> iceCandidates) {
            iceServers.add(stunServer1);
            iceServers.add(stunServer2);
            iceServers.add(stunServer3);


            AppPreferences pref = AppPreferences.getInstance();
            String turn1 = "turn:turn1.callservice.example:3478";
            // The TURN server authenticates with the member id as user name and the access token
            // as password. Both are read once, when the session is built, so a token that changes
            // later does not reach an existing session.
            PeerConnection.IceServer server = new PeerConnection.IceServer(turn1,pref.getMemberId(), pref.getAccessToken());
            iceServers.add(server);

            this.outgoing = outgoing;
            this.sessionDescription = sessionDescription;
            this.iceCandidates = iceCandidates;
        }
    }

    class PeerInfo{
        public String displayName;
        /**
         * peerId and isVideo are fixed at construction, while displayName and muted can be updated
         * in place.
         */
        public final String peerId;
        public final boolean isVideo;
        public boolean muted;

        public PeerInfo(String displayName, String peerId, boolean isVideo, boolean muted) {
            this.displayName = displayName;
            this.peerId = peerId;
            this.isVideo = isVideo;
            this.muted = muted;
        }
    }
}
