/*
 * Plays the second member of a call over its own XMPP connection. Incoming propose, accept and end
 * messages are sorted into three queues that a test polls. Media IQs drive a WebRTC peer
 * connection through offer and answer, and candidate IQs feed ICE candidates into it. A test first
 * fixes the partner and session, either from nextProposal() or through propose(), and opens the
 * peer connection with accept() or propose() before media or candidate IQs come in. Those two
 * fields then address the stanzas the peer sends, and ICE state changes collect in iceStates,
 * which connected() drains.
 */
package com.cylevel.youchat.calls;

import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.api.calls.signaling.CandidateIqProvider;
import com.cylevel.youchat.api.calls.signaling.MediaIQProvider;
import com.cylevel.youchat.api.xmpp.calls.IQ.ICECandidateIQ;
import com.cylevel.youchat.api.xmpp.calls.IQ.MediaIQ;
import com.cylevel.youchat.api.xmpp.calls.extension.message.AcceptExtension;
import com.cylevel.youchat.api.xmpp.calls.extension.message.EndExtension;
import com.cylevel.youchat.api.xmpp.calls.extension.message.ProposeExtension;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Date;

/**
 * The other side of a 1:1 call in the tests: a second XMPP client on this project's ejabberd that
 * runs the app's call signalling (propose, accept and end messages, media and candidate IQs in
 * urn:xmpp:yc:avc:0) and answers the app's offer from a peer connection of the WebRTC stand-in.
 */
public class CallPeer {

    public final XMPPTCPConnection connection;
    public final BlockingQueue<Message> proposals = new LinkedBlockingQueue<>();
    public final BlockingQueue<Message> accepts = new LinkedBlockingQueue<>();
    public final BlockingQueue<Message> ends = new LinkedBlockingQueue<>();
    /**
     * Every ICE state the peer connection reports, in order; connected() removes them as it reads
     * them.
     */
    public final BlockingQueue<PeerConnection.IceConnectionState> iceStates = new LinkedBlockingQueue<>();
    /**
     * Address and session id used in the stanzas the peer sends; written on the test thread and
     * read from the Smack listener and WebRTC callback threads.
     */
    private volatile String partner;
    private volatile String sessionId;
    private PeerConnection peerConnection;

    public CallPeer(TestAccounts.Member member) throws Exception {
        // Providers are registered before the connection is made, so stanzas arriving right after
        // login already parse into the extension and IQ classes the handlers below check for and
        // cast to.
        ProposeExtension.registerProvider();
        AcceptExtension.registerProvider();
        EndExtension.registerProvider();
        MediaIQProvider.register();
        CandidateIqProvider.register();
        connection = TestAccounts.connect(member);
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The MESSAGE filter makes this cast hold. The checks run propose, then accept,
                // then end, so a message lands in at most one queue, and one carrying none of
                // these is dropped.
                Message message = (Message) stanza;
                if (ProposeExtension.from(message) != null) {
                    proposals.add(message);
                } else if (AcceptExtension.from(message) != null) {
                    accepts.add(message);
                } else if (EndExtension.from(message) != null) {
                    ends.add(message);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        // A media set from the app goes to answer(). No IQ is returned here: the reply to an offer
        // is the result IQ that LocalDescription sends once the answer is set, reusing this
        // request's stanza id.
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("media", "urn:xmpp:yc:avc:0", IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ request) {
                answer((MediaIQ) request);
                return null;
            }
        });
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("candidate", "urn:xmpp:yc:avc:0", IQ.Type.set, IQRequestHandler.Mode.sync) {
            @Override
            public IQ handleIQRequest(IQ request) {
                ICECandidateIQ candidate = (ICECandidateIQ) request;
                // Mid, line index and candidate text from the IQ rebuild the candidate for the
                // current peer connection; the empty result acknowledges the set.
                peerConnection.addIceCandidate(new IceCandidate(candidate.getMid(), candidate.getLineIndex(), candidate.getCandidate()));
                EmptyResultIQ result = new EmptyResultIQ(request);
                return result;
            }
        });
        // Catches the app's result to a media offer this peer sent as a set. That result carries
        // the app's answer, which answer() applies as the remote description without creating
        // another answer.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                answer((MediaIQ) stanza);
            }
        }, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return stanza instanceof MediaIQ && ((MediaIQ) stanza).getType() == IQ.Type.result;
            }
        });
    }

    /**
     * Waits for the app's call offer; the peer then takes part in that call.
     */
    public Message nextProposal() throws Exception {
        // Waits up to 20 seconds; a missing proposal fails the test instead of returning null.
        Message propose = proposals.poll(20, TimeUnit.SECONDS);
        if (propose == null) {
            throw new AssertionError("no call was proposed");
        }
        // From here on, accept(), end() and the media and candidate stanzas go to the proposer
        // under the proposal's session id.
        partner = propose.getFrom();
        sessionId = ProposeExtension.from(propose).getSessionId();
        return propose;
    }

    /**
     * Accepts the call, which has the app send its offer.
     */
    public void accept() throws Exception {
        // The peer connection must exist before the accept goes out, because the IQ handlers apply
        // the app's offer and candidates that follow it to this connection.
        openPeerConnection();
        connection.sendStanza(AcceptExtension.createMessage(partner, sessionId));
    }

    /**
     * Proposes a call to the app's account and returns its session id.
     */
    public String propose(String to, String sid, boolean video) throws Exception {
        // Set before openPeerConnection(), because candidates gathered afterwards are addressed
        // with these two fields.
        partner = to;
        sessionId = sid;
        openPeerConnection();
        connection.sendStanza(ProposeExtension.createMessage(to, sid, video ? ProposeExtension.Type.video : ProposeExtension.Type.audio));
        return sid;
    }

    /**
     * A call this peer offered while the app's member was away, as the server hands it on later
     * (with the time it was sent).
     */
    public void proposedWhileAway(String to, String sid, Date sent) throws Exception {
        // Unlike propose(), this leaves partner, session and peer connection untouched and only
        // sends the message.
        Message propose = ProposeExtension.createMessage(to, sid, ProposeExtension.Type.audio);
        // The delay element stamps the message with the given send time, as a stored message would
        // carry when delivered later.
        propose.addExtension(new DelayInformation(sent));
        connection.sendStanza(propose);
    }

    /**
     * Waits until the peer's media connection to the app is up.
     */
    public PeerConnection.IceConnectionState connected() throws Exception {
        PeerConnection.IceConnectionState state;
        // Each poll waits up to 20 seconds for the next state. States other than CONNECTED, such
        // as checking, are dropped, so the loop returns CONNECTED, or null after 20 seconds with
        // no new state.
        do {
            state = iceStates.poll(20, TimeUnit.SECONDS);
        } while (state != null && state != PeerConnection.IceConnectionState.CONNECTED);
        return state;
    }

    public void end() throws Exception {
        // Serves to hang up a running call, to decline a proposal and to withdraw one while the
        // app still rings; it uses whatever partner and session were last set.
        connection.sendStanza(EndExtension.createMessage(partner, sessionId));
    }

    /**
     * After the app accepted an offered call: the app sent accept to this peer; the peer now
     * makes the offer, as the caller's side does.
     */
    public void offer() {
        // A LocalDescription with no offer id marks the created SDP as this peer's own offer,
        // which goes out as a media set.
        peerConnection.createOffer(new LocalDescription(), new MediaConstraints());
    }

    /**
     * Builds a new factory and peer connection on each call, replacing any earlier one. No ICE
     * servers are given, and the observer acts only on ICE state changes and local candidates.
     */
    private synchronized void openPeerConnection() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        peerConnection = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                iceStates.add(newState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is sent at once as a candidate add set to the partner under
                // the current session id.
                ICECandidateIQ iq = new ICECandidateIQ(sessionId, candidate.sdpMLineIndex, candidate.sdpMid, candidate.sdp, ICECandidateIQ.Type.add);
                iq.setTo(partner);
                iq.setType(IQ.Type.set);
                send(iq);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onAddStream(MediaStream stream) {
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            }
        });
        // One local audio track, so the offer or answer this side creates has audio to negotiate.
        MediaStream stream = factory.createLocalMediaStream("peer");
        stream.addTrack(factory.createAudioTrack("peera0", factory.createAudioSource(new MediaConstraints())));
        peerConnection.addStream(stream);
    }

    /**
     * Called from WebRTC callbacks, which cannot throw checked exceptions, so a failed send
     * surfaces as an IllegalStateException on the callback's thread.
     */
    private void send(Stanza stanza) {
        try {
            connection.sendStanza(stanza);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An offer of the app gets an answer; an answer of the app completes the negotiation.
     */
    private void answer(final MediaIQ offer) {
        // The IQ's action name doubles as the SDP type: action offer gives "offer" and Type.OFFER.
        // Only for an offer is an answer created, and it carries the offer's stanza id so that it
        // goes back as that request's result.
        peerConnection.setRemoteDescription(new Ignored() {
            @Override
            public void onSetSuccess() {
                if (offer.getAction() == MediaIQ.Type.offer) {
                    peerConnection.createAnswer(new LocalDescription(offer.getStanzaId()), new MediaConstraints());
                }
            }
        }, new SessionDescription(SessionDescription.Type.fromCanonicalForm(offer.getAction().name()), offer.getContent()));
    }

    /**
     * Sends the local SDP once WebRTC has created it and it has been set locally. A null offerId
     * means this peer's own offer; otherwise the SDP is the answer to the app's offer with that
     * stanza id.
     */
    private class LocalDescription extends Ignored {
        private final String offerId;

        LocalDescription() {
            this(null);
        }

        LocalDescription(String offerId) {
            this.offerId = offerId;
        }

        @Override
        public void onCreateSuccess(final SessionDescription description) {
            peerConnection.setLocalDescription(new Ignored() {
                @Override
                public void onSetSuccess() {
                    // With offerId null the IQ is an offer sent as a set. Otherwise it is an
                    // answer sent as a result under the offer's stanza id, which makes it the
                    // reply to the app's pending offer.
                    MediaIQ iq = MediaIQ.create(sessionId, description.description,
                            offerId == null ? MediaIQ.Type.offer : MediaIQ.Type.answer);
                    iq.setTo(partner);
                    if (offerId == null) {
                        iq.setType(IQ.Type.set);
                    } else {
                        iq.setStanzaId(offerId);
                        iq.setType(IQ.Type.result);
                    }
                    send(iq);
                }
            }, description);
        }
    }

    /**
     * Does nothing on success; any create or set failure becomes an AssertionError thrown on the
     * callback's thread.
     */
    private static class Ignored implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            throw new AssertionError(error);
        }

        @Override
        public void onSetFailure(String error) {
            throw new AssertionError(error);
        }
    }

    public void close() {
        // peerConnection is still null when the test neither accepted nor proposed a call.
        if (peerConnection != null) {
            peerConnection.close();
        }
        connection.disconnect();
    }
}
