/*
 * Carries the signaling for audio and video calls over an XMPP connection: propose, accept and end
 * messages, media offer, answer and change IQs, and ICE candidate IQs. setUp registers stanza
 * providers, two IQ request handlers and three async stanza listeners on a connection. Incoming
 * traffic is routed by session id to a CallSessionListener held in the static sessions map, while
 * proposals and carbons go to the single static CallEventListener. The outgoing send methods
 * require a full JID with a resource, and propose, accept and end messages go through
 * sendWithReceipt, which reports delivery or error to a ResultCallback. A session must be added
 * with putSession before its IQs and messages arrive, or they find no listener and are ignored.
 */
package com.cylevel.youchat.api.calls.signaling;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.App;
import com.cylevel.youchat.api.xmpp.calls.IQ.ICECandidateIQ;
import com.cylevel.youchat.api.xmpp.calls.IQ.MediaIQ;
import com.cylevel.youchat.api.xmpp.calls.extension.message.AcceptExtension;
import com.cylevel.youchat.api.xmpp.calls.extension.message.EndExtension;
import com.cylevel.youchat.api.xmpp.calls.extension.message.ProposeExtension;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.messenger.domain.workers.PrivateCallEndItem;
import com.cylevel.youchat.muc.repository.remote.LangTextExtension;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.threading.HandlerHolder;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.messages.paging.WorkerProvider;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.AbstractError;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class CallManager extends Manager {
    private static final Logger LOGGER = Logger.getLogger(CallManager.class.getName());

    /**
     * One manager per connection. Weak keys let an entry go once the connection is no longer
     * referenced elsewhere.
     */
    private static final Map<XMPPConnection, CallManager> managers = new WeakHashMap<>();
    /**
     * Matches message stanzas that carry any extension in the call namespace, which is how
     * propose, accept and end messages reach callMessageListener.
     */
    private static final AndFilter callFilter = new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter("urn:xmpp:yc:avc:0"));
    /**
     * Matches messages that carry a carbon extension, so copies of messages sent or received by
     * other resources of the account reach carbonListener.
     */
    private static final AndFilter carbonFilter = new AndFilter(StanzaTypeFilter.MESSAGE, new StanzaExtensionFilter("urn:xmpp:carbons:2"));
    /**
     * Matches delivery receipts ("received" in the receipts namespace). sendWithReceipt combines
     * it with a check on the receipt id.
     */
    private static final AndFilter receiptFilter = new AndFilter(new StanzaExtensionFilter("received", "urn:xmpp:receipts"), StanzaTypeFilter.MESSAGE);
    private static final MediaIqFilter mediaIqFilter = new MediaIqFilter();
    /**
     * Maps a call session id to its listener. The map is static and synchronized, so every manager
     * and every handler thread shares one view of the active sessions.
     */
    private static final Map<String, CallSessionListener> sessions = Collections.synchronizedMap(new HashMap<String, CallSessionListener>());

    /**
     * Static, so one listener serves all connections. registerEventListener installs it during
     * setUp, and any later setCallEventListener call replaces it for all of them.
     */
    private static CallEventListener callEventListener;
    /**
     * Age in milliseconds beyond which a delayed propose counts as missed: 15 * 1000 = 15000, that
     * is 15 seconds.
     */
    private static int MISSED_CALL_THRESHOLD_MS = 15 * 1000;
    /**
     * Receives the outcome of a send made through sendWithReceipt: onDelivered once the matching
     * receipt arrives, onError once a matching error stanza arrives.
     */
    public interface ResultCallback {
        void onError();

        void onDelivered();
    }

    /**
     * Receives call events that are not tied to a registered session: new or missed proposals, and
     * accept or end notices copied from the account's other resources.
     */
    public interface CallEventListener {
        void onCallAccepted(String sid);

        void onCallProposed(String sid, String from, boolean video);

        void onCallProposedAt(String sid, String from, boolean video, Date date);

        void onCallEnded(String sid);
    }

    static {
        // Runs when the class is loaded and hooks every connection created after that. Only
        // connections that are already authenticated at creation are set up here; any other
        // connection must be passed to setUp directly.
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                if (connection.isAuthenticated())
                    setUp(connection);
                LOGGER.warning("CallManager setup connection authenticated: " + connection.isAuthenticated());
            }
        });

    }

    /**
     * Gets or creates the manager for the connection, registers the parsers for the call
     * extensions and IQs so that incoming XML turns into typed objects, then attaches the handlers
     * and listeners. Synchronized together with getInstanceFor on the class. The shared
     * CallEventListener is reinstalled on every call.
     */
    public static synchronized CallManager setUp(XMPPConnection connection) {
        CallManager callManager = getInstanceFor(connection);
        ProposeExtension.registerProvider();
        AcceptExtension.registerProvider();
        EndExtension.registerProvider();
        MediaIQProvider.register();
        CandidateIqProvider.register();
        connection.registerIQRequestHandler(mediaHandler);
        connection.registerIQRequestHandler(candidateHandler);
        connection.addAsyncStanzaListener(callMessageListener, callFilter);
        connection.addAsyncStanzaListener(carbonListener, carbonFilter);
        connection.addAsyncStanzaListener(mediaOfferListener, mediaIqFilter);
        registerEventListener(callManager);
        return callManager;
    }

    /**
     * Handles media set IQs in the call namespace. A "change" action toggles video and gets an
     * empty result at once. Any other action (offer or answer) returns null, so nothing is replied
     * here, and its stanza id is passed to onOfferReceived, which sendAnswer can later reuse to
     * send an IQ result.
     */
    private static final AbstractIqRequestHandler mediaHandler = new AbstractIqRequestHandler("media", "urn:xmpp:yc:avc:0", IQ.Type.set, IQRequestHandler.Mode.sync) {
        @Override
        public IQ handleIQRequest(IQ iqRequest) {
            if (iqRequest instanceof MediaIQ) {
                MediaIQ mediaIq = (MediaIQ) iqRequest;
                // An IQ for a session that is not in the map falls through to return null, so no
                // reply is sent.
                CallSessionListener sessionListener = sessions.get(mediaIq.getSessionId());
                if (sessionListener != null) {
                    AppPreferences appPreferences = AppPreferences.getInstance();
                    // The reply is built through the manager of the connection stored for the
                    // current user in preferences, not necessarily the one that received the IQ.
                    CallManager manager = CallManager.getInstanceFor(XmppConnectionHolder.getManager(appPreferences.getUserName(), appPreferences.getAccessToken()).getConnection());
                    if (MediaIQ.Type.change.equals(mediaIq.getAction())) {
                        // Video is reported as enabled only when the media type is video; any
                        // other type reports it as disabled.
                        sessionListener.onVideoToggled(MediaIQ.MediaType.video.equals(mediaIq.getMediaType()));
                        if (manager != null) {
                            return manager.createEmptyResult(mediaIq.getFrom(), mediaIq.getStanzaId());
                        }
                    } else {
                        sessionListener.onOfferReceived(mediaIq.getStanzaId(), mediaIq.getContent(), mediaIq.getAction().toString());
                    }
                }
            }
            return null;
        }
    };

    /**
     * Handles candidate set IQs in the call namespace. Adds and removes go to the session's
     * listener, and every ICECandidateIQ, even one for an unknown session, gets an empty result
     * addressed back to the sender.
     */
    private static final AbstractIqRequestHandler candidateHandler = new AbstractIqRequestHandler("candidate", "urn:xmpp:yc:avc:0", IQ.Type.set, IQRequestHandler.Mode.sync) {
        @Override
        public IQ handleIQRequest(IQ iqRequest) {
            if (iqRequest instanceof ICECandidateIQ) {
                ICECandidateIQ candidateIq = (ICECandidateIQ) iqRequest;
                CallSessionListener ses = sessions.get(candidateIq.getSessionId());

                LOGGER.info("processPacket: ICE Candidates: Received");

                if (ICECandidateIQ.Type.add.equals(candidateIq.getAction())) {
                    if (ses != null) {
                        ses.onIceCandidateAdded(candidateIq.getSessionId(), candidateIq.getLineIndex(), candidateIq.getMid(), candidateIq.getCandidate());
                    }
                } else if (ICECandidateIQ.Type.remove.equals(candidateIq.getAction())) {
                    if (ses != null) {
                        ses.onIceCandidateRemoved(candidateIq.getSessionId(), candidateIq.getLineIndex(), candidateIq.getMid(), candidateIq.getCandidate());
                    }
                }

                AppPreferences appPreferences = AppPreferences.getInstance();
                CallManager manager = CallManager.getInstanceFor(XmppConnectionHolder.getManager(appPreferences.getUserName(), appPreferences.getAccessToken()).getConnection());

                if (manager != null) {
                    return manager.createEmptyResult(candidateIq.getFrom(), candidateIq.getStanzaId());
                }
            }
            return null;
        }
    };

    /**
     * Dispatches call messages. A propose goes to the CallEventListener, as a missed call or a
     * live one, while accept and end go to the listener of the named session. Then, whatever the
     * kind, it answers a receipt request.
     */
    private static final StanzaListener callMessageListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (packet instanceof Message) {
                LOGGER.info("processPacket: CallMessage: Received");

                if (packet.hasExtension("propose", "urn:xmpp:yc:avc:0")) {
                    ProposeExtension ext = ProposeExtension.from((Message) packet);

                    if (ext != null) {
                        String sessionId = ext.getSessionId();
                        // The delay stamp when the message was stored and delivered later,
                        // otherwise the current time.
                        Date stamp = getStampOrNow(packet);
                        boolean missedCall = isMissedCall(packet, stamp);
                        // The missed-call check comes before the empty session id check, so a
                        // missed proposal reaches onCallProposedAt even with an empty session id.
                        if (missedCall) {
                            if (callEventListener != null) {
                                callEventListener.onCallProposedAt(sessionId, packet.getFrom(), ext.isVideo(), stamp);
                            }
                            return;
                        }
                        if (StringUtils.isEmpty(sessionId))
                            return;
                        if (callEventListener != null) {
                            callEventListener.onCallProposed(sessionId, packet.getFrom(), ext.isVideo());

                        }
                        LOGGER.info("ext: " + ext.toString());
                    }
                } else if (packet.hasExtension("accept", "urn:xmpp:yc:avc:0")) {
                    AcceptExtension ext = AcceptExtension.from((Message) packet);

                    if (ext != null) {
                        String sessionId = ext.getSessionId();
                        if (StringUtils.isEmpty(sessionId))
                            return;
                        // An accept for a session that is not registered is logged and otherwise
                        // ignored.
                        CallSessionListener sessionListener = sessions.get(sessionId);
                        if (sessionListener != null) {
                            sessionListener.onCallAccepted(packet.getFrom());
                        }
                        LOGGER.info("ext: " + ext.toString());
                    }
                } else if (packet.hasExtension("end", "urn:xmpp:yc:avc:0")) {
                    EndExtension ext = EndExtension.from((Message) packet);

                    if (ext != null) {
                        String sessionId = ext.getSessionId();
                        if (StringUtils.isEmpty(sessionId))
                            return;
                        CallSessionListener ses = sessions.get(sessionId);
                        if (ses != null) {
                            ses.onCallEnded();
                        }
                        LOGGER.info("ext: " + ext.toString());
                    }
                }
                // Answered for any call message that asks for a receipt, including one of an
                // unknown kind, so the sender's sendWithReceipt can report delivery.
                if (packet.hasExtension(DeliveryReceiptRequest.ELEMENT, "urn:xmpp:receipts")) {
                    String to = packet.getFrom();
                    String stanzaId = packet.getStanzaId();
                    if (StringUtils.isEmpty(to) || StringUtils.isEmpty(stanzaId))
                        LOGGER.warning("Invalid delivery request in call stanza");
                    else {
                        final Message ack = new Message(to, Message.Type.chat);
                        ack.addExtension(new DeliveryReceipt(stanzaId));
                        // Sending is handed to the outgoing handler thread. A
                        // NotConnectedException there is only logged, so the receipt is lost.
                        HandlerHolder.getOutHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                AppPreferences appPreferences = AppPreferences.getInstance();
                                XmppConnectionManager manager = XmppConnectionHolder.getManager(appPreferences.getUserName(), appPreferences.getAccessToken());
                                try {
                                    manager.getConnection().sendStanza(ack);
                                } catch (SmackException.NotConnectedException e) {
                                    LOGGER.info("Ack send failed. No Xmpp connection");
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Handles carbon copies of accept and end messages, so other devices of the same account learn
     * that a call was answered or ended elsewhere. A carbon with neither extension is dropped.
     */
    private static final StanzaListener carbonListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (packet instanceof Message) {
                Message message = (Message) packet;
                String from = org.jxmpp.util.XmppStringUtils.parseBareJid(message.getFrom());
                String to = org.jxmpp.util.XmppStringUtils.parseBareJid(message.getTo());

                if (StringUtils.isEmpty(from) || StringUtils.isEmpty(to))
                    return;
                // Only carbons exchanged between resources of the same account are handled
                if (!from.equals(to))
                    return;
                // Every step of the unwrapping (carbon, forwarded, inner stanza) returns early on
                // null, so malformed carbons are skipped quietly.
                CarbonExtension carbon = CarbonExtension.from(message);
                if (carbon == null)
                    return;
                Forwarded forwarded = carbon.getForwarded();
                if (forwarded == null)
                    return;
                Stanza forwardedPacket = forwarded.getForwardedPacket();
                if (forwardedPacket == null)
                    return;
                LOGGER.info("processPacket: CallMessage: Received");
                if (forwardedPacket.hasExtension("accept", "urn:xmpp:yc:avc:0")) {
                    // The cast assumes the forwarded stanza is a Message; the carbon extension
                    // forwards messages.
                    AcceptExtension ext = AcceptExtension.from((Message) forwardedPacket);

                    if (ext == null) {
                        return;
                    }
                    String sessionId = ext.getSessionId();
                    if (StringUtils.isEmpty(sessionId))
                        return;
                    if (callEventListener != null) {
                        callEventListener.onCallAccepted(sessionId);
                    }
                    LOGGER.info("ext: " + ext.toString());
                } else if (forwardedPacket.hasExtension("end", "urn:xmpp:yc:avc:0")) {
                    EndExtension ext = EndExtension.from((Message) forwardedPacket);

                    if (ext == null) {
                        return;
                    }
                    String sessionId = ext.getSessionId();
                    if (StringUtils.isEmpty(sessionId))
                        return;
                    if (callEventListener != null) {
                        callEventListener.onCallEnded(sessionId);
                    }
                    LOGGER.info("ext: " + ext.toString());
                } else {
                    return;
                }
            }
        }
    };


    /**
     * Also gets media IQs through the connection's async listener path and passes null as the
     * stanza id, while mediaHandler passes the real one.
     */
    private static final StanzaListener mediaOfferListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (packet instanceof MediaIQ) {
                LOGGER.info("processPacket: MediaOffer: Received");

                MediaIQ mediaIq = (MediaIQ) packet;
                CallSessionListener sessionListener = sessions.get(mediaIq.getSessionId());
                if (sessionListener != null) {
                    sessionListener.onOfferReceived(null, mediaIq.getContent(), mediaIq.getAction().toString());
                }
            }
        }
    };

    public CallManager(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Builds the empty result that acknowledges an IQ set. The stanza id must match the request's
     * id so the sender can pair the two.
     */
    private IQ createEmptyResult(String jid, String stanzaId) {
        EmptyResultIQ iq = new EmptyResultIQ();
        iq.setStanzaId(stanzaId);
        iq.setTo(jid);

        return iq;
    }


    /**
     * Rejects a JID with no resource, since a proposal is aimed at a single device, then sends the
     * propose message with receipt tracking.
     */
    private void sendProposeOfType(String jid, final String sid, ProposeExtension.Type type, final ResultCallback callback) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("Resource can't be empty");
        final Message propose = ProposeExtension.createMessage(jid, sid, type);
        sendWithReceipt(propose, callback);
    }

    /**
     * Sends the message and reports the outcome to the callback once. A receipt whose id matches
     * gives onDelivered. A matching error gives onError, except that the "User session not found"
     * text is ignored and the listener keeps waiting. The error listener is removed on a receipt,
     * on an error or when the response callback fails, for example when no receipt comes before
     * Smack's reply timeout.
     */
    private void sendWithReceipt(Message message, final ResultCallback callback) throws SmackException.NotConnectedException {
        final String stanzaId = message.getStanzaId();
        final StanzaListener errorListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                AbstractError error = stanza.getError();
                // Only an error on the same stanza id counts, so concurrent sends do not trigger
                // each other's callbacks.
                if (error != null && stanzaId.equals(stanza.getStanzaId())) {
                    LangTextExtension text = (LangTextExtension) error.getExtension(
                            "text", "ej:urn:ietf:params:xml:ns:xmpp-stanzas");
                    if (text != null) {
                        String textString = text.getText();
                        // A missing user session is not reported as a failure
                        if (!Strings.isEmptyOrWhitespace(textString)) {
                            if ("User session not found".equals(textString))
                                return;
                        }
                    }
                    // Removing itself before calling the callback makes sure onError fires at most
                    // once for this send.
                    CallManager.this.connection().removeAsyncStanzaListener(this);
                    if (callback != null)
                        callback.onError();
                }
            }
        };
        connection().sendStanzaWithResponseCallback(message, new AndFilter(receiptFilter, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                // The cast relies on receiptFilter having already passed the stanza as a message,
                // which happens because AndFilter checks its filters in order.
                DeliveryReceipt receipt = DeliveryReceipt.from((Message) stanza);
                return receipt != null && stanzaId.equals(receipt.getId());
            }
        }), new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                DeliveryReceipt receipt = DeliveryReceipt.from((Message) stanza);
                if (receipt == null)
                    return;
                CallManager.this.connection().removeAsyncStanzaListener(errorListener);
                if (stanzaId.equals(receipt.getId()) && callback != null) {
                    callback.onDelivered();

                }
            }
        }, new ExceptionCallback() {
            @Override
            public void processException(Exception exception) {
                CallManager.this.connection().removeAsyncStanzaListener(errorListener);
            }
        });
        // The error listener is added only after sendStanzaWithResponseCallback returns, so a
        // NotConnectedException thrown by that call leaves no listener behind.
        connection().addAsyncStanzaListener(errorListener, new OrFilter(MessageTypeFilter.ERROR, new StanzaExtensionFilter("urn:xmpp:yc:avc:0")));

    }

    /**
     * Builds a media set IQ that carries only the session id and the media type, with no SDP.
     */
    private MediaIQ createMediaIq(String jid, String sessionId, MediaIQ.MediaType type) {
        MediaIQ mediaIQ = MediaIQ.create(sessionId, type);
        mediaIQ.setTo(jid);
        mediaIQ.setType(IQ.Type.set);
        return mediaIQ;
    }

    private MediaIQ createOfferIq(String jid, String sessionId, String sdp) {
        MediaIQ mediaIQ = MediaIQ.create(sessionId, sdp, MediaIQ.Type.offer);
        mediaIQ.setTo(jid);
        mediaIQ.setType(IQ.Type.set);
        return mediaIQ;
    }

    /**
     * Builds the answer as an IQ result with the stanza id of the incoming offer, so the answer
     * also serves as the reply to the offer IQ.
     */
    private MediaIQ createAnswerIq(String jid, String stanza, String sessionId, String sdp) {
        MediaIQ mediaIQ = MediaIQ.create(sessionId, sdp, MediaIQ.Type.answer);
        mediaIQ.setTo(jid);
        mediaIQ.setStanzaId(stanza);
        mediaIQ.setType(IQ.Type.result);
        return mediaIQ;
    }

    private static Date getStampOrNow(Stanza stanza) {
        DelayInformation delay = DelayInformation.from(stanza);
        if (delay != null) {
            return delay.getStamp();
        }
        return new Date();
    }

    /**
     * Links call events to CallSession. A new proposal starts incoming-call handling and a missed
     * one shows a missed-call notice. An accept or end seen on another resource ends the local
     * session as unanswered, if one exists.
     */
    private static void registerEventListener(CallManager callManager) {
        callManager.setCallEventListener(new CallManager.CallEventListener() {
            @Override
            public void onCallAccepted(String sid) {
                CallSession session = CallSession.getSession(sid);
                if (session != null) {
                    session.endUnanswered();
                }
            }

            @Override
            public void onCallProposed(String sid, String from, boolean video) {
                CallSession.handleIncomingCall(sid, from, video, App.getAppContext());
            }

            @Override
            public void onCallProposedAt(String sid, String from, boolean video, Date date) {
                CallSession.showMissedCall(sid, from, video, date);
            }

            @Override
            public void onCallEnded(String sid) {
                CallSession session = CallSession.getSession(sid);
                if (session != null) {
                    session.endUnanswered();
                }
            }
        });
    }

    /**
     * A proposal is missed only when it carries a delay stamp more than 15 seconds away from the
     * current time. A message with no delay element is never missed.
     */
    private static boolean isMissedCall(Stanza stanza, Date date) {
        DelayInformation delay = DelayInformation.from(stanza);
        if (delay == null)
            return false;

        // The absolute value treats a stamp in the future the same as one in the past. For a stamp
        // 20000 ms old, delta is 20000 > 15000, so the call is missed. For one 10000 ms old it is
        // handled as live.
        long delta = Math.abs(new Date().getTime() - date.getTime());

        if (delta > MISSED_CALL_THRESHOLD_MS) {
            LOGGER.info("Missed call");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the remove IQ, the add IQ also carries a delivery receipt request.
     */
    private ICECandidateIQ createIceCandidateIq(String jid, String id, int mLineIndex, String mid, String candidate) {
        ICECandidateIQ ret = new ICECandidateIQ(id, mLineIndex, mid, candidate, ICECandidateIQ.Type.add);
        ret.setTo(jid);
        ret.setType(IQ.Type.set);
        ret.addExtension(new DeliveryReceiptRequest());
        return ret;
    }

    private ICECandidateIQ createIceRemoveIq(String jid, String id, int mLineIndex, String mid, String candidate) {
        ICECandidateIQ ret = new ICECandidateIQ(id, mLineIndex, mid, candidate, ICECandidateIQ.Type.remove);
        ret.setTo(jid);
        ret.setType(IQ.Type.set);
        return ret;
    }

    /**
     * Creates the manager lazily, once per connection. Synchronized on the class, so two threads
     * cannot create two managers for the same connection.
     */
    public static synchronized CallManager getInstanceFor(XMPPConnection connection) {

        CallManager manager = managers.get(connection);
        if (manager == null) {
            manager = new CallManager(connection);
            managers.put(connection, manager);
        }
        return manager;
    }

    /**
     * Writes the static field, so it replaces the listener for every connection.
     */
    public void setCallEventListener(CallEventListener listener) {
        CallManager.callEventListener = listener;
    }

    /**
     * Once a session is removed, its offers, candidates, accepts and ends are no longer delivered
     * to any listener.
     */
    public synchronized void removeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    public synchronized void putSession(String id, CallSessionListener sessionListener) {
        sessions.put(id, sessionListener);
    }

    /**
     * All IQ send methods check only that parseResource does not return null, and they throw
     * NotConnectedException when the connection is down. They send without tracking any reply.
     */
    public void sendIceCandidate(String jid, String id, int mLineIndex, String mid, String candidate) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("jid resource can't be empty");
        connection().sendStanza(createIceCandidateIq(jid, id, mLineIndex, mid, candidate));

    }

    /**
     * Builds an accept message for the session, stamps the sender with this connection's full JID
     * and sends it with receipt tracking.
     */
    public void sendPropose(String jid, String sid, final ResultCallback callback) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("Resource can't be empty");
        final Message propose = AcceptExtension.createMessage(jid, sid);
        propose.setFrom(connection().getUser());
        sendWithReceipt(propose, callback);
    }

    public void sendMediaIq(String jid, String sesId, MediaIQ.MediaType type) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("jid resource can't be empty");
        connection().sendStanza(createMediaIq(jid, sesId, type));
    }

    public void sendOffer(String jid, String id, String sdp) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("jid resource can't be empty");
        connection().sendStanza(createOfferIq(jid, id, sdp));
    }


    public void sendAnswer(String jid, String stId, String id, String sdp) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("jid resource can't be empty");
        connection().sendStanza(createAnswerIq(jid, stId, id, sdp));
    }

    public void sendIceRemove(String jid, String id, int mLineIndex, String mid, String candidate) throws SmackException.NotConnectedException {
        String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("jid resource can't be empty");
        connection().sendStanza(createIceRemoveIq(jid, id, mLineIndex, mid, candidate));
    }

    public void proposeAudio(String jid, String sid, final ResultCallback callback) throws SmackException.NotConnectedException {
        sendProposeOfType(jid, sid, ProposeExtension.Type.audio, callback);
    }

    /**
     * Unlike the other send methods it never throws NotConnectedException: the end notice is
     * queued instead, so a call can still be ended offline. It still throws
     * IllegalArgumentException when the JID has no resource.
     */
    public void sendEnd(final String jid, final String sid, final ResultCallback callback) {
        final String resource = org.jxmpp.util.XmppStringUtils.parseResource(jid);
        if (resource == null)
            throw new IllegalArgumentException("Resource can't be empty");
        final Message end = EndExtension.createMessage(jid, sid);
        end.setFrom(connection().getUser());
        try {
            sendWithReceipt(end, callback);
        } catch (SmackException.NotConnectedException e) {
            // Without a connection the end notice is handed to the message worker
            PrivateCallEndItem item = PrivateCallEndItem.create(sid, connection().getUser(), jid);

            WorkerProvider.getMessageWorker().enqueue(item);
        }
    }

    public void proposeVideo(String jid, String sid, final ResultCallback callback) throws SmackException.NotConnectedException {
        sendProposeOfType(jid, sid, ProposeExtension.Type.video, callback);
    }

    /**
     * Callbacks for one registered session, called from the handler and listener threads.
     * onOfferReceived gets a null stanza id when the IQ came through mediaOfferListener.
     */
    public interface CallSessionListener {
        void onCallEnded();

        void onCallAccepted(String jid);

        void onOfferReceived(String stId, String sdp, String type);

        void onIceCandidateRemoved(String idx, int mLIdx, String mid, String candidate);

        void onVideoToggled(boolean enabled);

        void onIceCandidateAdded(String id, int mLIdx, String mid, String candidate);
    }

    /**
     * Accepts any stanza already parsed as a MediaIQ, with no further check on type or action.
     */
    public static class MediaIqFilter implements StanzaFilter {

        @Override
        public boolean accept(Stanza stanza) {
            if (stanza instanceof MediaIQ) {
                return true;
            }
            return false;
        }
    }

}
