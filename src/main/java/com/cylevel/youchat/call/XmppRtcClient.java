/*
 * Bridges a WebRTC call to XMPP signaling. Outgoing offers, answers, ICE candidates, media-type,
 * propose and end messages are posted to the XmppManager connect handler and sent through the
 * CallManager of the current XMPPTCPConnection. Incoming signaling arrives through the overridden
 * listener callbacks and is passed on to the SignalingObserver, CallListener or
 * IceCandidateListener. The constructor registers the instance with CallManager as the session for
 * callState.peerId, and release removes it. sendAnswer depends on the stanza id that
 * onOfferReceived saves, so an offer has to arrive before an answer can go out.
 */
package com.cylevel.youchat.call;

import android.util.Log;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.api.xmpp.XmppManager;
import com.cylevel.youchat.api.calls.signaling.CallManager;
import com.cylevel.youchat.api.calls.signaling.CallManager.CallSessionListener;
import com.cylevel.youchat.api.calls.signaling.CallManager.ResultCallback;
import com.cylevel.youchat.api.xmpp.calls.IQ.MediaIQ;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class XmppRtcClient implements CallSignaling, CallSessionListener {
    /**
     * Target of UI-facing reports; every use checks for null, so once release clears it, reports
     * are skipped.
     */
    private CallSignaling.SignalingObserver events;
    /**
     * Receives call lifecycle results from the delivery callbacks of propose and end messages;
     * null-checked everywhere and cleared by release.
     */
    private CallSignaling.CallListener control;
    /**
     * Supplies the connect handler on which every outgoing signaling task runs, keeping network
     * work off the caller's thread.
     */
    private XmppManager handler;
    /**
     * Receives remote SDP and ICE candidates; it is set only through setObserver, never by the
     * constructor.
     */
    private CallSignaling.IceCandidateListener observer;
    /**
     * Peer id, display name and the isVideo and muted flags for this call; onCallAccepted can
     * replace displayName.
     */
    private PeerInfo callState;
    //stanza id of the received offer, required to send the answer
    private String stanzaId;

    public XmppRtcClient(CallSignaling.SignalingObserver events,
                         CallSignaling.CallListener control,
                         PeerInfo callState) {
        this.events = events;
        this.control = control;
        handler = XmppManager.getInstance();

        AppPreferences pref = AppPreferences.getInstance();
        // Registers this object as the session for callState.peerId with the CallManager of the
        // current connection, and release removes it. A null callState throws here.
        CallManager.getInstanceFor(XmppConnectionHolder.getManager(pref.getUserName(), pref.getAccessToken()).getConnection())
                .putSession(callState.peerId, this);
        this.callState = callState;
    }

    /**
     * Hops to the UI thread before touching events. Because events is read inside the runnable, a
     * report queued before release is dropped once release has cleared it.
     */
    private void reportError(final String errorMessage) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (events != null)
                    events.onRemoteSdp(errorMessage);
            }
        });
    }

    /**
     * Same UI-thread hop as reportError but through a different observer method; sendIceCandidates
     * and sendMediaType use it for NotConnectedException.
     */
    private void reportStatus(final String errorMessage) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (events != null)
                    events.onError(errorMessage);
            }
        });
    }

    /**
     * Resolved again for each send from the stored user name and access token. It can be null;
     * every caller checks for that, and the posted tasks report "No xmpp connection".
     */
    private XMPPTCPConnection getConnection() {
        AppPreferences pref = AppPreferences.getInstance();
        return XmppConnectionHolder.getManager(pref.getUserName(), pref.getAccessToken()).getConnection();
    }

    /**
     * Runs for remote signaling through the listener interface, and startCall also calls it
     * locally when a proposal fails.
     */
    @Override
    public void onCallEnded() {
        if (events != null)
            events.onConnected();
    }

    /**
     * Until this is called, onOfferReceived and both candidate callbacks drop what they receive,
     * though onOfferReceived still records the stanza id.
     */
    public void setObserver(IceCandidateListener observer) {
        this.observer = observer;
    }

    @Override
    public void onCallAccepted(String partner) {
        // Every later send reads callState.displayName, so from here on they address the partner
        // named in the accept.
        callState.displayName = partner;
        if (events != null) {
            events.onSessionReceived(new CallSession(true, callState.displayName, null, new ArrayList<>()));
        }
    }

    @Override
    public void onIceCandidateRemoved(String partner, int index, String mid, String sdp) {
        // Rebuilds one WebRTC candidate and wraps it in a one-element array. The IceCandidate
        // constructor takes mid before index, so the order is swapped from the callback's.
        if (observer != null)
            observer.onIceCandidates(new IceCandidate[] {
                    new IceCandidate(mid, index, sdp)
            });
    }

    @Override
    public void onOfferReceived(String stanzaId, String value, String type) {
        // Stored before the observer check, so the id is kept even when no observer is set.
        this.stanzaId = stanzaId;
        // Parses the canonical lower-case name; for example "offer" gives Type.OFFER and "answer"
        // gives Type.ANSWER.
        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), value);
        if (observer != null)
            observer.onSessionDescription(sdp);
    }

    /**
     * Runs on the connect handler rather than the caller's thread, which is why the candidate is
     * captured as final. A NotConnectedException becomes a reportError message.
     */
    public void sendIceCandidate(final IceCandidate candidate) {
        handler.getConnectHandler().post(new Runnable() {
            public void run() {
                try {
                    XMPPTCPConnection connection = getConnection();
                    if (connection == null) {
                        reportError("No xmpp connection");
                        return;
                    }
                    CallManager.getInstanceFor(connection)
                            .sendIceCandidate(callState.displayName,
                                    callState.peerId,
                                    candidate.sdpMLineIndex,
                                    candidate.sdpMid,
                                    candidate.sdp);
                } catch (SmackException.NotConnectedException e) {
                    reportError(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * The stanza id check runs on the calling thread before anything is queued, so an answer with
     * no received offer is reported at once and never posted.
     */
    public void sendAnswer(final SessionDescription sessionDescription) {
        if (StringUtils.isEmpty(stanzaId)) {
            reportError("Invalid state: Session Answer without stanza id");
            return;
        }

        handler.getConnectHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    XMPPTCPConnection connection = getConnection();
                    if (connection == null) {
                        reportError("No xmpp connection");
                        return;
                    }
                    // stanzaId is read when the task runs, not when it is posted, so an offer
                    // received in between would supply its id instead.
                    CallManager.getInstanceFor(connection)
                            .sendAnswer(callState.displayName,
                                    stanzaId,
                                    callState.peerId,
                                    sessionDescription.description);
                } catch (SmackException.NotConnectedException e) {
                    reportError(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onVideoToggled(boolean ignored) {
        if (events != null)
            events.onRemoteMuted(ignored);
    }

    /**
     * One CallManager serves the whole loop and sends one sendIceRemove per candidate in array
     * order. An empty array sends nothing. A NotConnectedException stops the loop, leaving the
     * earlier candidates already sent, and is reported through reportStatus.
     */
    public void sendIceCandidates(final IceCandidate[] candidates) {
        handler.getConnectHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    XMPPTCPConnection connection = getConnection();
                    if (connection == null) {
                        reportError("No xmpp connection");
                        return;
                    }
                    CallManager callManager = CallManager.getInstanceFor(connection);
                    for (IceCandidate candidate: candidates) {
                        callManager.sendIceRemove(callState.displayName,
                                callState.peerId,
                                candidate.sdpMLineIndex,
                                candidate.sdpMid,
                                candidate.sdp);
                    }
                } catch (SmackException.NotConnectedException e) {
                    reportStatus(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Does nothing when callState.isVideo is set, the same flag startCall requires, so one client
     * runs at most one of the two.
     */
    public void acceptCall() {
        if (callState.isVideo) {
            Log.w("XmppRTCClient", "acceptCall: invalid state, initiator cannot accept call");
            return;
        }

        handler.getConnectHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    XMPPTCPConnection connection = getConnection();
                    if (connection == null) {
                        reportError("No xmpp connection");
                        return;
                    }
                    // Only a delivered propose reaches control; the onError callback is empty.
                    CallManager.getInstanceFor(connection)
                            .sendPropose(callState.displayName, callState.peerId, new ResultCallback() {
                                @Override
                                public void onDelivered() {
                                    if (control != null)
                                        control.onCallDeclined();
                                }

                                @Override
                                public void onError() {

                                }
                            });
                } catch (SmackException.NotConnectedException e) {
                    reportError(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onIceCandidateAdded(String partner, int index, String mid, String sdp) {
        // Same mid and index reordering as onIceCandidateRemoved, delivered as a single candidate.
        if (observer != null)
            observer.onIceCandidate(new IceCandidate(mid, index, sdp));
    }

    /**
     * Only the description text is sent; unlike sendAnswer, no stanza id is needed.
     */
    public void sendOffer(final SessionDescription sessionDescription) {
        handler.getConnectHandler().post(new Runnable() {
            public void run() {
                try {
                    XMPPTCPConnection connection = getConnection();
                    if (connection == null) {
                        reportError("No xmpp connection");
                        return;
                    }
                    CallManager.getInstanceFor(connection)
                            .sendOffer(callState.displayName,
                                    callState.peerId,
                                    sessionDescription.description);
                } catch (SmackException.NotConnectedException e) {
                    reportError(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * true selects MediaType.video and false selects MediaType.audio. Connection failures go
     * through reportStatus rather than reportError.
     */
    public void sendMediaType(final boolean isVideo) {
        handler.getConnectHandler().post(new Runnable() {
            public void run() {
                try {
                    XMPPTCPConnection connection = getConnection();
                    if (connection == null) {
                        reportError("No xmpp connection");
                        return;
                    }
                    CallManager.getInstanceFor(connection)
                            .sendMediaIq(callState.displayName,
                                    callState.peerId,
                                    isVideo ? MediaIQ.MediaType.video : MediaIQ.MediaType.audio);
                } catch (SmackException.NotConnectedException e) {
                    reportStatus(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Must be the last call on this object, because the send methods dereference handler and
     * callState, and both are null afterwards. Unregistering comes first because it reads
     * callState.peerId. Clearing events and control turns pending reports and delivery callbacks
     * into no-ops.
     */
    public void release() {
        XMPPTCPConnection connection = getConnection();
        if (connection != null)
            CallManager.getInstanceFor(connection).removeSession(callState.peerId);
        this.events = null;
        this.control = null;
        this.handler = null;
        this.callState = null;
    }

    public void endCall() {
        // Captured before posting, so the task still has the peer if release clears callState
        // before it runs.
        final PeerInfo ended = callState;
        handler.getConnectHandler().post(new Runnable() {
            public void run() {
                XMPPTCPConnection connection = getConnection();
                if (connection == null) {
                    reportError("No xmpp connection");
                    return;
                }
                CallManager callManager = CallManager.getInstanceFor(connection);
                // Only a delivered end reaches control.onCallEnded; control is checked because
                // release may have cleared it by then.
                callManager.sendEnd(ended.displayName, ended.peerId, new ResultCallback() {
                    @Override
                    public void onDelivered() {
                        if (control != null)
                            control.onCallEnded();
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });
    }

    /**
     * Only the initiator (isVideo, as the session fills PeerInfo) proposes a call; on the other
     * side this does nothing. muted chooses between a video and an audio proposal.
     */
    public void startCall() {
        if (callState.isVideo) {
            handler.getConnectHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Built before the connection check. onError reports through events, shows
                        // a toast and then runs this object's onCallEnded.
                        ResultCallback resultCallback = new ResultCallback() {
                            @Override
                            public void onDelivered() {
                                if (control != null)
                                    control.onCallConnected();
                            }

                            @Override
                            public void onError() {
                                reportError("Call was refused");
                                // Posted to the UI thread because Android needs a Looper thread to
                                // show a Toast.
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(App.getAppContext(),
                                                "Call was refused", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                onCallEnded();
                            }
                        };
                        XMPPTCPConnection connection = getConnection();
                        if (connection == null) {
                            reportError("No xmpp connection");
                            return;
                        }
                        CallManager callManager = CallManager.getInstanceFor(connection);
                        if (callState.muted)
                            callManager.proposeVideo(callState.displayName, callState.peerId, resultCallback);
                        else
                            callManager.proposeAudio(callState.displayName, callState.peerId, resultCallback);
                    } catch (SmackException.NotConnectedException e) {
                        reportError(e.getLocalizedMessage());
                    }
                }
            });
        }
    }
}
