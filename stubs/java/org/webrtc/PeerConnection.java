/*
 * Stand-in for org.webrtc.PeerConnection (the WebRTC media engine, native and not served here). No
 * media flows, but the negotiation is done for real: offers and answers are SDP text made from the
 * local streams' tracks (an answer follows the media sections of the remote offer), descriptions
 * move the signalling state as the engine does, setting the local description gathers one host
 * candidate per media section and reports it to the observer, and the remote description's tracks
 * come to the observer as remote streams. Once both descriptions are set, the local candidates are
 * gathered and a remote candidate is known, the ICE connection goes to CHECKING and CONNECTED. All
 * work and every observer call runs on the factory's signalling thread.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PeerConnection {

    /** Set on the signalling threads, so calls made from an observer run at once. */
    static final ThreadLocal<Boolean> ON_SIGNALING_THREAD = new ThreadLocal<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    /** A STUN or TURN server. The stand-in gathers host candidates only, so it contacts none. */
    public static class IceServer {

        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + ":" + password + "]";
        }
    }

    /** Told what happens to the connection, on the signalling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final ExecutorService signalingThread;
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String ufrag = randomString(4);
    private final String pwd = randomString(24);
    private final String fingerprint = randomFingerprint();
    private int version = 1;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private boolean remoteSdpHasCandidates;

    PeerConnection(ExecutorService signalingThread, List<IceServer> iceServers, Observer observer) {
        this.signalingThread = signalingThread;
        // The ICE servers are kept but never read, so no server-reflexive or relay candidates are
        // gathered, where the engine would gather them through these servers.
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Sends the stream's tracks from the next offer or answer on.
     */
    public boolean addStream(final MediaStream stream) {
        return call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (signalingState == SignalingState.CLOSED || localStreams.contains(stream)) {
                    return false;
                }
                localStreams.add(stream);
                observer.onRenegotiationNeeded();
                return true;
            }
        });
    }

    /**
     * Stops sending the stream's tracks from the next offer or answer on.
     */
    public void removeStream(final MediaStream stream) {
        call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return localStreams.remove(stream);
            }
        });
    }

    /**
     * The constraints are ignored: every offer holds one audio section and then one video section,
     * each with only opus or only VP8. The engine honours the receive constraints and lists
     * several codecs.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState == SignalingState.CLOSED) {
                    sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                    return;
                }
                List<Sdp.Section> sections = new ArrayList<>();
                sections.add(localSection(MediaStreamTrack.AUDIO_TRACK_KIND, "audio", null));
                sections.add(localSection(MediaStreamTrack.VIDEO_TRACK_KIND, "video", null));
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                        Sdp.write(sessionId, version++, sections, ufrag, pwd, fingerprint, "actpass")));
            }
        });
    }

    /**
     * These constraints are ignored as well.
     */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer, in state " + signalingState);
                    return;
                }
                List<Sdp.Section> sections = new ArrayList<>();
                for (Sdp.Section offered : Sdp.parse(remoteDescription.description)) {
                    sections.add(localSection(offered.kind, offered.mid, offered));
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        Sdp.write(sessionId, version++, sections, ufrag, pwd, fingerprint, "active")));
            }
        });
    }

    /**
     * A media section of this peer: the local tracks of the kind, sent if there are any; in an
     * answer it follows the offered section's codec and what the offer sends and receives.
     */
    private Sdp.Section localSection(String kind, String mid, Sdp.Section offered) {
        Sdp.Section section = new Sdp.Section(kind, mid);
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)
                    ? stream.audioTracks : MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
                    ? stream.videoTracks : Collections.<MediaStreamTrack>emptyList();
            for (MediaStreamTrack track : tracks) {
                section.tracks.add(new String[] {stream.label(), track.id()});
            }
        }
        boolean send = !section.tracks.isEmpty() && (offered == null || offered.receives());
        boolean receive = offered == null || offered.sends();
        if (!send) {
            section.tracks.clear();
        }
        section.direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        if (offered != null && offered.payload != null) {
            section.payload = offered.payload;
            section.rtpmap = offered.rtpmap != null ? offered.rtpmap : kind;
        } else if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            section.payload = "111";
            section.rtpmap = "opus/48000/2";
        } else {
            section.payload = "96";
            section.rtpmap = "VP8/90000";
        }
        return section;
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, true);
                if (next == null) {
                    sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm()
                            + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                List<Sdp.Section> sections;
                try {
                    sections = Sdp.parse(sdp.description);
                } catch (IllegalArgumentException e) {
                    sdpObserver.onSetFailure(e.getMessage());
                    return;
                }
                localDescription = sdp;
                sdpObserver.onSetSuccess();
                changeSignalingState(next);
                if (iceGatheringState == IceGatheringState.NEW) {
                    gather(sections);
                }
                checkConnection();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, false);
                if (next == null) {
                    sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm()
                            + " sdp: Called in wrong state: " + signalingState);
                    return;
                }
                List<Sdp.Section> sections;
                try {
                    sections = Sdp.parse(sdp.description);
                } catch (IllegalArgumentException e) {
                    sdpObserver.onSetFailure(e.getMessage());
                    return;
                }
                remoteDescription = sdp;
                for (Sdp.Section section : sections) {
                    remoteSdpHasCandidates |= !section.candidates.isEmpty();
                }
                updateRemoteStreams(sections);
                sdpObserver.onSetSuccess();
                changeSignalingState(next);
                checkConnection();
            }
        });
    }

    /**
     * The signalling state a description of this type leads to, or null if it can't be applied now.
     */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        switch (signalingState) {
            case STABLE:
                return type == SessionDescription.Type.OFFER
                        ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
            case HAVE_LOCAL_OFFER:
                if (local) {
                    return type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : null;
                }
                return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                        : type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : null;
            case HAVE_REMOTE_OFFER:
                if (!local) {
                    return type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : null;
                }
                return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                        : type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : null;
            case HAVE_REMOTE_PRANSWER:
                return !local && type != SessionDescription.Type.OFFER
                        ? (type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_PRANSWER)
                        : null;
            case HAVE_LOCAL_PRANSWER:
                return local && type != SessionDescription.Type.OFFER
                        ? (type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_PRANSWER)
                        : null;
            default:
                return null;
        }
    }

    private void changeSignalingState(SignalingState next) {
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
    }

    /** One host candidate for each media section, on a port of this machine. */
    private void gather(List<Sdp.Section> sections) {
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int port = 50000 + RANDOM.nextInt(10000);
        for (int index = 0; index < sections.size(); index++) {
            observer.onIceCandidate(new IceCandidate(sections.get(index).mid, index,
                    "candidate:" + (index + 1) + " 1 udp 2122260223 127.0.0.1 " + (port + index)
                            + " typ host generation 0 ufrag " + ufrag));
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * The remote peer's streams are the ones its description sends tracks of; a section that sends
     * without naming its stream belongs to the stream "default".
     */
    private void updateRemoteStreams(List<Sdp.Section> sections) {
        Map<String, List<String[]>> described = new LinkedHashMap<>();
        for (Sdp.Section section : sections) {
            if (!section.sends()) {
                continue;
            }
            List<String[]> tracks = new ArrayList<>(section.tracks);
            if (tracks.isEmpty()) {
                // The track id here is "default" plus the kind, as in "defaultaudio"; the engine
                // names these tracks defaulta0 and defaultv0.
                tracks.add(new String[] {"default", "default" + section.kind});
            }
            for (String[] track : tracks) {
                List<String[]> streamTracks = described.get(track[0]);
                if (streamTracks == null) {
                    streamTracks = new ArrayList<>();
                    described.put(track[0], streamTracks);
                }
                streamTracks.add(new String[] {section.kind, track[1]});
            }
        }
        for (String label : new ArrayList<>(remoteStreams.keySet())) {
            if (!described.containsKey(label)) {
                observer.onRemoveStream(remoteStreams.remove(label));
            }
        }
        for (Map.Entry<String, List<String[]>> entry : described.entrySet()) {
            if (remoteStreams.containsKey(entry.getKey())) {
                continue;
            }
            MediaStream stream = new MediaStream(entry.getKey());
            List<MediaStreamTrack> tracks = new ArrayList<>();
            for (String[] track : entry.getValue()) {
                if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(track[0])) {
                    AudioTrack audio = new AudioTrack(track[1]);
                    stream.addTrack(audio);
                    tracks.add(audio);
                } else if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(track[0])) {
                    VideoTrack video = new VideoTrack(track[1]);
                    stream.addTrack(video);
                    tracks.add(video);
                }
            }
            remoteStreams.put(entry.getKey(), stream);
            observer.onAddStream(stream);
            for (MediaStreamTrack track : tracks) {
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream});
            }
        }
    }

    /**
     * Takes a candidate of the remote peer; false before the remote description is set, for a
     * section the description doesn't have, or for text that is no candidate.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        return call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (remoteDescription == null || signalingState == SignalingState.CLOSED
                        || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
                    return false;
                }
                // Only the index is checked against the remote sections and the mid is never
                // compared, while the engine finds the section by its mid when one is given.
                if (candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= Sdp.parse(remoteDescription.description).size()) {
                    return false;
                }
                remoteCandidates.add(candidate);
                checkConnection();
                return true;
            }
        });
    }

    /**
     * Forgets candidates of the remote peer that it no longer offers (same section and text).
     */
    public boolean removeIceCandidates(final IceCandidate[] candidates) {
        return call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean removed = false;
                for (IceCandidate candidate : candidates) {
                    for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                        IceCandidate known = remoteCandidates.get(i);
                        if (known.sdpMLineIndex == candidate.sdpMLineIndex && known.sdp.equals(candidate.sdp)) {
                            remoteCandidates.remove(i);
                            removed = true;
                        }
                    }
                }
                return removed;
            }
        });
    }

    private void checkConnection() {
        if (iceConnectionState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                || iceGatheringState != IceGatheringState.COMPLETE
                || (remoteCandidates.isEmpty() && !remoteSdpHasCandidates)) {
            return;
        }
        // CHECKING and CONNECTED follow at once without any connectivity check being sent, so the
        // connection is reported up even when no candidate could be reached.
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
    }

    /**
     * Ends the connection; the observer hears of it before this returns.
     */
    public void close() {
        call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (signalingState == SignalingState.CLOSED) {
                    return false;
                }
                iceConnectionState = IceConnectionState.CLOSED;
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
                changeSignalingState(SignalingState.CLOSED);
                return true;
            }
        });
    }

    /**
     * Closes the connection and disposes the streams it still sends.
     */
    public void dispose() {
        close();
        call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (MediaStream stream : localStreams) {
                    stream.dispose();
                }
                localStreams.clear();
                return true;
            }
        });
    }

    /** Queues the work on the signalling thread, behind any observer call that is running. */
    private void post(Runnable work) {
        signalingThread.execute(work);
    }

    private boolean call(Callable<Boolean> work) {
        try {
            if (Boolean.TRUE.equals(ON_SIGNALING_THREAD.get())) {
                return work.call();
            }
            Future<Boolean> result = signalingThread.submit(work);
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return text.toString();
    }

    /**
     * The fingerprint is 32 random bytes, not the hash of a DTLS certificate as the engine makes
     * it, so no certificate stands behind it.
     */
    private static String randomFingerprint() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0) {
                text.append(':');
            }
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
