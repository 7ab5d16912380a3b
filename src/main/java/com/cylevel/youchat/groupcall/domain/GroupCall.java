/*
 * Runs one group call on this device as a state machine that ties together signaling
 * subscriptions, conference-token API calls, WebRTC peer objects, ringing and tones, and a wake
 * lock. CallFactory injects the dependencies, then setupSignaling subscribes to attendee and ICE
 * notifications and scheduleTimeout arms a one-shot timeout. An outgoing call runs startCall then
 * initiateCall on the single-thread executor; an incoming call runs receiveIncomingCall or
 * startIncomingCall, then connect. Every transition goes through setState, which does that state's
 * side effects and publishes the state through LiveData, while remote peers sit in a synchronized
 * list mirrored to peersLiveData. Terminal states shut down the executor and scheduler, so an
 * instance serves one call only.
 */
package com.cylevel.youchat.groupcall.domain;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.call.PowerLock;
import com.cylevel.youchat.call.RingerFacade;
import com.cylevel.youchat.call.ToneManager;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.calls.service.PhoneStateReceiver;
import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.conference.MymApi;
import com.cylevel.youchat.conference.PacketListener;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallType;
import com.cylevel.youchat.groupcall.domain.contracts.CallEventListener;
import com.cylevel.youchat.groupcall.domain.contracts.CallSignaling;
import com.cylevel.youchat.groupcall.domain.contracts.PeerConnectionProvider;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.videosignaling.mymrpc.Attendee;
import com.cylevel.youchat.videosignaling.mymrpc.JoinMeetingResponse;
import com.cylevel.youchat.videosignaling.mymrpc.MymRpcRequest;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.AttendeeJoinedNotification;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.AttendeeLeftNotification;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.AttendeeStateChangedNotification;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.IceCandidateNotification;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.MediaPublishedNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jxmpp.util.XmppStringUtils;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturer;

public class GroupCall implements CallParticipant, CallStreamListener {

    /**
     * Delay in seconds that CallFactory.create passes to scheduleTimeout; when it expires,
     * CallTimeoutTask ends the call if no remote peer has been added.
     */
    private static final int TIMEOUT_SCHEDULE = 45;

    /**
     * One worker thread, so peer work (offers, candidates, closing connections) and the connect
     * and initiate sequences run in submission order. setState casts it to ExecutorService and
     * shuts it down on a terminal state, after which execute throws RejectedExecutionException.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Receives call events such as invites, start, end and kicks; several of its methods throw
     * SmackException.NotConnectedException, which callers here catch.
     */
    private CallEventListener signalingApi;
    /**
     * RPC channel used to subscribe to notifications, join the meeting through createRequest and
     * push the local media session through sendSession.
     */
    private CallSignaling signalingChannel;
    private MymApi tokenApi;
    /**
     * Supplies the WebRTC factory and ICE servers that setupSignaling uses to build peerFactory.
     */
    private PeerConnectionProvider peerFactoryConfig;
    private GroupCallPeer.PeerFactory peerFactory;

    /**
     * Starts at INIT and is changed only by setState, which assigns it after that state's side
     * effects have run.
     */
    private CallState state = CallState.INIT;

    /**
     * Built once in setupSignaling with the microphone unmuted and the camera muted; sent with
     * every join request and used as the media state for peers created here.
     */
    private MediaState mediaConfig;

    /**
     * Names as the caller passed them, usually bare local parts; buildInviteMap, kickParticipant,
     * onParticipantJoined, onParticipantLeft and CallTimeoutTask all change this same list in
     * place.
     */
    private List<String> participants;
    /**
     * Full JIDs, built from participants by setParticipants and extended by buildInviteMap; sent
     * with invites and end notices.
     */
    private List<String> invitees;

    /**
     * Remote peers of the call; the local user's peer is kept separately.
     */

    private final List<GroupCallPeer> peers = Collections.synchronizedList(new ArrayList<>());
    private String localJid;
    private String initiatorJid;
    private String callId;
    /**
     * Set from the "jk" entry of createConference, from receiveIncomingCall or from
     * createWithJoinKey; the add, remove and token API calls all use it.
     */
    private String joinKey ="";
    /**
     * Replaced after each successful create, add-members, remove-member or token request.
     */
    private String token ="";
    private MediaStream localStream;
    /**
     * Holds a placeholder built by createLocalPeer until addPeersFrom replaces it with the peer
     * the join response names as the local user.
     */
    private GroupCallPeer localPeer;
    private ToneManager toneManager;
    private CallHistoryRecorder historyRecorder;

    /**
     * Always posted with the live peers list itself, not a copy; postValue is used because updates
     * come from executor, signaling and scheduler threads.
     */
    private MutableLiveData<List<GroupCallPeer>> peersLiveData = new MutableLiveData<>();
    private MutableLiveData<CallState> stateLiveData = new MutableLiveData<>();

    private ScheduledExecutorService scheduler;
    /**
     * Kept so a terminal setState can cancel the pending timeout.
     */
    private ScheduledFuture<?> timeoutFuture;
    private Date startTime;
    /**
     * Null until the first onParticipantLeft; after that it is true only while every leave reason
     * seen so far has been BUSY.
     */
    private Boolean endedBusy;
    private RingerFacade ringer;
    private PhoneStateReceiver phoneStateReceiver;
    private PowerLock powerLock;
    /**
     * Set by declineIncomingCall so the INCOMING_CALL branch of endCall records event code 3
     * instead of 2; that branch clears it again.
     */
    private boolean declinePending;
    private VideoCapturer videoCapturer;

    /**
     * Creates only the scheduler; the APIs, ringer, tones and history recorder are assigned by
     * CallFactory.create, so a GroupCall made directly has them null.
     */
    public GroupCall() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        endedBusy = null;
        declinePending = false;
    }

    /**
     * Keeps the caller's list itself rather than a copy. Each entry is also completed into a JID
     * with the fixed domain, so "alice" becomes "alice@" followed by that domain in invitees.
     */
    public void setParticipants(List<String> participants) {
        this.participants = participants;
        this.invitees = new ArrayList<>();
        for (String participant : participants) {
            String jid = XmppStringUtils.completeJidFrom(participant, "youchat");
            invitees.add(jid);
        }
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setInitiatorJid(String initiatorJid) {
        // Converted only when XmppStringUtils.isBareJid accepts it, the same way onParticipantLeft converts names, so
        // the two compare equal.
        this.initiatorJid = XmppStringUtils.isBareJid(initiatorJid) ? XmppStringUtils.parseLocalpart(initiatorJid) : initiatorJid;
    }


    /**
     * Must run once, after CallFactory has set signalingChannel and peerFactoryConfig. It builds
     * the peer factory and the default media state, assigns a fresh callId, creates the
     * placeholder local peer, then registers one handler per notification type. The handlers run
     * on whatever thread the channel delivers on; they look peers up under the list lock and hand
     * WebRTC work to the executor.
     */
    private void setupSignaling() {
        peerFactory = new GroupCallPeer.PeerFactory(peerFactoryConfig.createFactory(),
                peerFactoryConfig.getIceServers(), signalingChannel);

        MediaState.Builder builder = new MediaState.Builder();
        builder.microphoneMuted(false);
        builder.microphoneFound(true);
        builder.microphoneAccepted(true);
        builder.cameraMuted(true);
        builder.cameraFound(true);
        builder.cameraAccessAccepted(true);
        mediaConfig = builder.build();
        callId = UUID.randomUUID().toString();

        // Needs mediaConfig and peerFactory, which are built just above; localStream is still null
        // at this point.
        createLocalPeer();

        signalingChannel.post(this::endCall);
        // Delivers a remote ICE candidate to the first remote peer whose room id equals the
        // notification name, and separately to the local peer when its room id matches, so a name
        // that matches both reaches both.
        signalingChannel.subscribe(IceCandidateNotification.methodName(), packet -> {
            if (packet instanceof IceCandidateNotification) {
                IceCandidateNotification candidateNotification = (IceCandidateNotification) packet;
                String roomId = candidateNotification.getName();

                // A synchronizedList still needs manual locking while it is iterated; without it a
                // concurrent add or remove could throw ConcurrentModificationException.
                synchronized (peers) {
                    for (GroupCallPeer peer : peers) {
                        if (peer.getRoomId().equals(roomId)) {
                            IceCandidate candidate = new IceCandidate(
                                    candidateNotification.getSdpMid(),
                                    candidateNotification.getSdpMLineIndex(),
                                    candidateNotification.getCandidate());
                            // Queued on the executor so the candidate is applied after any offer
                            // already queued for the same peer.
                            executor.execute(() -> peer.addCandidate(candidate));
                            break;
                        }
                    }
                }

                if (localPeer.getRoomId().equals(roomId)) {
                    IceCandidate candidate = new IceCandidate(
                            candidateNotification.getSdpMid(),
                            candidateNotification.getSdpMLineIndex(),
                            candidateNotification.getCandidate());
                    executor.execute(() -> localPeer.addCandidate(candidate));
                }
            }
        });
        // When an attendee joins, an existing remote peer with that room id gets its attendee data
        // refreshed; otherwise a new non-local peer is built with the current localStream and
        // appended. The lookup happens here under the lock and the change on the executor,
        // followed by a republish of the list.
        signalingChannel.subscribe(AttendeeJoinedNotification.methodName(), new PacketListener() {
            @Override
            public void onPacket(MymRpcRequest packet) {
                if (packet instanceof AttendeeJoinedNotification) {
                    AttendeeJoinedNotification notification = (AttendeeJoinedNotification) packet;

                    GroupCallPeer peer = null;
                    synchronized (peers) {
                        for (GroupCallPeer p : peers) {
                            if (p.getRoomId().equals(notification.getName())) {
                                peer = p;
                                break;
                            }
                        }
                    }

                    final GroupCallPeer existingPeer = peer;

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Attendee attendee = Attendee.fromJoinedNotification(notification);
                            if (existingPeer != null) {
                                existingPeer.setClient(attendee);
                            } else {
                                GroupCallPeer caller =
                                        peerFactory.createCall(attendee, localStream, false);
                                synchronized (peers) {
                                    peers.add(caller);
                                }
                            }
                            peersLiveData.postValue(peers);
                        }
                    });
                }
            }
        });

        // When an attendee publishes media, the matching remote peer is switched to the published
        // stream and an offer is created for it. A peer that already has a remote stream is
        // swapped at the same list index for a fresh peer built from the same attendee, and its
        // old connection is closed on the executor. Names matching no remote peer are ignored.
        signalingChannel.subscribe(MediaPublishedNotification.methodName(), new PacketListener() {
            @Override
            public void onPacket(MymRpcRequest packet) {
                if (packet instanceof MediaPublishedNotification) {
                    MediaPublishedNotification notification = (MediaPublishedNotification) packet;

                    String roomId = notification.getName();

                    GroupCallPeer peer = null;
                    synchronized (peers) {
                        for (GroupCallPeer p : peers) {
                            if (p.getRoomId().equals(roomId)) {
                                peer = p;
                                break;
                            }
                        }
                    }
                    if (peer == null) {
                        return;
                    }
                    GroupCallPeer caller;

                    if (peer.getRemoteStream() != null) {
                        caller = peerFactory.createCall(peer.getClient(), localStream, false);
                        synchronized (peers) {
                            // indexOf and set run inside one lock block, so no other thread can
                            // shift the list between them.
                            int index = peers.indexOf(peer);
                            peers.set(index, caller);
                        }
                        final GroupCallPeer oldPeer = peer;
                        executor.execute(() -> {
                            if (oldPeer.getPeerConnection() != null) {
                                oldPeer.getPeerConnection().close();
                            }
                        });
                    } else {
                        caller = peer;
                    }

                    // Lookups elsewhere compare getRoomId, so from here on this peer is found by
                    // the published stream id.
                    caller.setRoomId(notification.getStreamId());
                    caller.setListener(GroupCall.this);

                    final GroupCallPeer finalPeer = caller;
                    executor.execute(() -> finalPeer.createOffer());
                }
            }
        });
        // Copies the attendee's new media state onto the matching remote peer in place and
        // republishes the list so observers can redraw mute indicators; unknown names are ignored.
        signalingChannel.subscribe(AttendeeStateChangedNotification.methodName(),
                new PacketListener() {
            @Override
            public void onPacket(MymRpcRequest packet) {
                if (packet instanceof AttendeeStateChangedNotification) {
                    AttendeeStateChangedNotification notification =
                            (AttendeeStateChangedNotification) packet;

                    String name = notification.getName();

                    GroupCallPeer peer = null;
                    synchronized (peers) {
                        for (GroupCallPeer p : peers) {
                            if (p.getRoomId().equals(name)) {
                                peer = p;
                                break;
                            }
                        }
                    }
                    if (peer == null) {
                        return;
                    }

                    peer.getClient().setMediaState(notification.getMediaState());
                    peersLiveData.postValue(peers);
                }
            }
        });

        // A leave notice from the server is handled like any other leave, with reason FINISHED.
        signalingChannel.subscribe(AttendeeLeftNotification.methodName(), new PacketListener() {
            @Override
            public void onPacket(MymRpcRequest packet) {
                if (packet instanceof AttendeeLeftNotification) {
                    AttendeeLeftNotification notification = (AttendeeLeftNotification) packet;
                    String name = notification.getName();
                    onParticipantLeft(name, GroupCallDeclineExtension.GroupCallEndReason.FINISHED);
                }
            }
        });
    }

    private void reportError(String message) {
        logError(message, null);
    }

    private void logError(String message, Throwable t) {
    }

    /**
     * One-shot task on the scheduler thread; the future is stored so setState can cancel it when
     * the call ends.
     */
    private void scheduleTimeout(int delay) {
        timeoutFuture = scheduler.schedule(new CallTimeoutTask(), delay, TimeUnit.SECONDS);
    }

    /**
     * Returns the local parts of the addresses that still need inviting. An address is kept if it
     * is not already in invitees, or if its local part is not among getParticipantJids. For
     * example, with invitees ["bob@d"] and bob on the call, "bob@d" is dropped while "carol@d" is
     * kept as "carol". A null or empty input gives an empty list, which makes inviteParticipants
     * return early.
     */
    private List<String> filterParticipants(List<String> addresses) {
        List<String> validParticipants = new ArrayList<>();
        if (addresses == null || addresses.size() < 1) {
            return validParticipants;
        }
        for (String address : addresses) {
            String jid = XmppStringUtils.parseLocalpart(address);

            if (!invitees.contains(address) || isUnknownParticipant(jid)) {
                validParticipants.add(jid);
            }
        }
        return validParticipants;
    }

    /**
     * Compares userKey with the local part of each entry from getParticipantJids and returns false
     * at the first match, true if none matches.
     */
    private boolean isUnknownParticipant(String userKey) {
        List<String> keys = getParticipantJids();
        for (String p : keys) {
            if (XmppStringUtils.isBareJid(p)) {
                p = XmppStringUtils.parseLocalpart(p);
            }
            if (p.equals(userKey)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getJid() {
        return localJid;
    }

    /**
     * Ignores both arguments and republishes the whole peers list so observers pick up the new
     * stream.
     */
    @Override
    public void onStreamAdded(GroupCallPeer peer, MediaStream stream) {
        peersLiveData.postValue(peers);
    }

    /**
     * Creates, starts and activates a PowerLock with selected type "0". Its callback selects type
     * 2 when the third entry of getSpeakerTypes is true and type 0 otherwise, and changes the
     * selection only when it differs. Called on the caller's thread right after connect or
     * startCall has queued its work.
     */
    private void acquireWakeLock() {
        powerLock = PowerLock.create(App.getAppContext(), new Runnable() {
            @Override
            public void run() {
                if (powerLock.getSpeakerTypes()[2]) {
                    if (powerLock.getSelectedType() != 2) {
                        powerLock.setSelectedType("2");
                    }
                } else if (powerLock.getSelectedType() != 0) {
                    powerLock.setSelectedType("0");
                }
            }
        });
        powerLock.start();
        powerLock.setSelectedType("0");
        powerLock.setActive(true);
    }

    /**
     * Does nothing if no lock was ever acquired; endCall calls this on every path.
     */
    private void releaseWakeLock() {
        if (powerLock == null) {
            return;
        }
        powerLock.setActive(false);
        powerLock.release();
    }

    /**
     * Queues one createOffer per remote peer in list order; in connect these run after the local
     * offer that sendOffer queued first.
     */
    private void startAllPeers() {
        synchronized (peers) {
            for (GroupCallPeer peer : peers) {
                executor.execute(peer::createOffer);
            }
        }
    }

    /**
     * Ignores a transition to the current state. Each target state does its own side effects
     * before the state is assigned, so code running during those effects still sees the old state.
     * All six terminal states share one teardown: it stops ringing and tones, drops the phone
     * observer, cancels the timeout, shuts down the scheduler, disposes the capturer and stops the
     * call service on the main thread, then queues the local stream disposal and shuts down the
     * executor.
     */
    private void setState(CallState newState) {
        if (newState == state) {
            return;
        }

        switch (newState) {
            case INITIATING_CALL:
                // An outgoing call starts watching the phone's call state and plays a ringing tone
                // until CONNECTING, STREAMING or a terminal state stops it.
                registerCallObserver();
                toneManager.playRingingTone();
                break;
            case CONNECTING:
                ringer.stop();
                break;
            case NO_ANSWER:
            case CALL_FAILED:
            case UNEXPECTED_END:
            case FINISHED:
            case END:
            case FAILED_TO_INIT:
                // Only a current state of END blocks a second teardown and leaves the state
                // unchanged.
                if (state == CallState.END) {
                    return;
                }
                signalingChannel.connect();
                ringer.stop();
                if (toneManager.isPlaying()) {
                    toneManager.stopTone();
                }
                unregisterCallObserver();
                // Cancels with interruption, and the scheduler shutdown keeps any later timeout
                // from being scheduled.
                timeoutFuture.cancel(true);
                scheduler.shutdown();

                // Capturer disposal and stopping the call service go to the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoCapturer != null) {
                            videoCapturer.dispose();
                        }
                        GroupCallProvider.getCallService().stopCallService();
                    }
                });

                // Queued behind any pending peer work on the single thread. shutdown still lets
                // queued tasks finish but rejects any new ones.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (localStream != null) {
                            localStream.dispose();
                        }
                    }
                });
                ((ExecutorService) executor).shutdown();

                break;
            case STREAMING:
                // Overwrites the time connect set earlier, so getStartTime reports when streaming
                // began.
                startTime = new Date();
                ringer.stop();
                if (toneManager.isPlaying()) {
                    toneManager.stopTone();
                }
                break;
            case INCOMING_CALL:
                // An incoming call watches the phone's call state and starts the ringer.
                registerCallObserver();
                ringer.start();
                break;
            case INIT:
            case WAITING_FOR_RESPONSE:
                break;
        }
        // postValue delivers the new state to observers on the main thread.
        state = newState;
        stateLiveData.postValue(state);
    }

    /**
     * Ties the call to the phone's own call state. Ringing while still dialling (INIT,
     * INITIATING_CALL or WAITING_FOR_RESPONSE) ends the call, and going off-hook ends it in any
     * state. Otherwise ringing mutes media and idle restores it. While this call is itself still
     * ringing in, only the local session flags change and the ringer is stopped or restarted,
     * because no stream is live yet.
     */
    private void registerCallObserver() {
        phoneStateReceiver = new PhoneStateReceiver();
        phoneStateReceiver.setOtherListener(new PhoneStateReceiver.CallStateListener() {
            @Override
            public void onIdle() {
                if (CallState.INCOMING_CALL.equals(state)) {
                    // Changes only the local session flags, with no sendSession, because an
                    // unanswered call has not joined the meeting.
                    localPeer.getSession().setCameraMuted(true);
                    localPeer.getSession().setMicrophoneMuted(true);
                    ringer.start();
                } else {
                    setAudioMuted(false);
                    setVideoMuted(false);
                }
            }

            @Override
            public void onRinging() {
                if (CallState.INIT.equals(state)
                        || CallState.INITIATING_CALL.equals(state)
                        || CallState.WAITING_FOR_RESPONSE.equals(state)) {
                    endCall();
                }

                if (CallState.INCOMING_CALL.equals(state)) {
                    localPeer.getSession().setCameraMuted(true);
                    localPeer.getSession().setMicrophoneMuted(true);
                    ringer.stop();
                } else {
                    setAudioMuted(true);
                    setVideoMuted(true);
                }
            }

            @Override
            public void onOffhook() {
                endCall();
            }
        });
    }

    private void unregisterCallObserver() {
        if (phoneStateReceiver != null) {
            phoneStateReceiver.clearOtherListener();
        }
        phoneStateReceiver = null;
    }

    /**
     * Runs on the executor from startCall and returns false at the first failure, which startCall
     * turns into FAILED_TO_INIT. The steps are: move from INIT to INITIATING_CALL, create the
     * conference to get "token" and "jk", post the token to get a join token, join through
     * createRequest, add the listed peers, confirm the state did not change meanwhile, send the
     * invite, queue the local offer, and move to WAITING_FOR_RESPONSE.
     */
    private boolean initiateCall() {
        try {
            if (state != CallState.INIT) {
                reportError("Cannot initiate call at " + state.name() + " state");
                return false;
            }
            setState(CallState.INITIATING_CALL);
            ApiResult<Map<String, String>> tokensApiResult = tokenApi.createConference(participants);
            if (tokensApiResult == null || !tokensApiResult.isSuccess()) {
                ApiError e = null;
                if (tokensApiResult != null) {
                    e = tokensApiResult.getError();
                }
                logError("Error creating call token", e);
                return false;
            }
            Map<String, String> tokens = tokensApiResult.getValue();
            if (tokens == null) {
                reportError("Error creating call token, 'tokens' is null");
                return false;
            }
            token = tokens.get("token");
            if (token == null) {
                reportError("Error creating call token, 'tokens.token' is null");
                return false;
            }

            ApiResult<String> joinIntentResult = tokenApi.postBody(token);
            if (joinIntentResult == null || !joinIntentResult.isSuccess()) {
                ApiError e = null;
                if (joinIntentResult != null) {
                    e = joinIntentResult.getError();
                }
                logError("Error registering join intent", e);
                return false;
            }
            String joinToken = joinIntentResult.getValue();
            if (joinToken == null) {
                reportError("Error registering join intent, 'joinToken' is null");
                return false;
            }

            // Null only if setCallId(null) was called, since setupSignaling always assigns one.
            if (callId == null) {
                callId = UUID.randomUUID().toString();
            }
            JoinMeetingResponse meetingResponse =
                    signalingChannel.createRequest(joinToken, mediaConfig);
            if (meetingResponse == null) {
                reportError("Error joining call");
                return false;
            }
            // Read only after the join succeeds; it stays null if the map has no "jk" entry.
            joinKey = tokens.get("jk");
            addPeersFrom(meetingResponse);

            // The blocking calls above can take a while, and endCall may have run meanwhile (for
            // example from the phone observer), in which case the invite must not go out.
            if (state != CallState.INITIATING_CALL) {
                reportError("Error initiating call. Wrong call state: " + state.name());
                return false;
            }

            signalingApi.onGroupCallInvite(this, joinKey, invitees, GroupCallType.AUDIO);

            sendOffer();
            setState(CallState.WAITING_FOR_RESPONSE);
            return true;
        } catch (Exception e) {
            logError("Exception while initiating group call", e);
        }
        return false;
    }

    /**
     * Passes whatever localStream holds when the task runs, not when it is queued.
     */
    private void sendOffer() {
        executor.execute(() -> localPeer.startOffer(localStream));
    }

    /**
     * The response's own name marks which attendee is the local user. A local attendee with no
     * streams gets the local stream's label, so localStream must be set before that case. Remote
     * attendees are appended without checking for existing peers, and the local one replaces
     * localPeer; each gets this call as its listener.
     */
    private void addPeersFrom(JoinMeetingResponse response) {
        String localUserName = response.getName();

        for (Attendee attendee : response.getAttendees()) {
            boolean isLocal = localUserName.equals(attendee.getName());

            if (isLocal && attendee.getStreams().isEmpty()) {
                attendee.getStreams().add(localStream.label());
            }

            GroupCallPeer peer = peerFactory.createCall(attendee, localStream, isLocal);
            peer.setListener(this);
            if (!isLocal) {
                peers.add(peer);
            } else {
                localPeer = peer;
            }

        }
    }

    /**
     * Builds the placeholder local peer from the local part of the stored user key and the default
     * media state; used until a join response supplies the real one.
     */
    private void createLocalPeer() {
        String userName = AppPreferences.getInstance().getUserKey();
        Attendee attendee = new Attendee();
        attendee.setName(XmppStringUtils.parseLocalpart(userName));
        attendee.setMediaState(mediaConfig);
        localPeer = peerFactory.createCall(attendee, localStream, true);
    }

    /**
     * Runs once on the scheduler thread after the timeout. With no remote peers it ends the call
     * on the main thread; otherwise it empties participants, the list given to setParticipants,
     * which later changes how isUnknownParticipant, getParticipantJids and onParticipantLeft treat
     * those names.
     */
    private class CallTimeoutTask implements Runnable {

        @Override
        public void run() {
            if (peers.size() == 0) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        endCall();
                    }
                });
            } else {
                participants.clear();
            }
        }
    }

    /**
     * Same as receiveIncomingCall but keeps the current joinKey.
     */
    public void startIncomingCall() {
        setState(CallState.INCOMING_CALL);
    }

    /**
     * The flag must be set before endCall so its INCOMING_CALL branch records the call as
     * declined.
     */
    public void declineIncomingCall() {
        declinePending = true;
        endCall();
    }

    /**
     * Filters the addresses on the calling thread, then asks the server on the executor to add
     * them. On success it stores the new token, updates invitees and participants through
     * buildInviteMap and sends the invite map. A failure with no result is only logged; a failure
     * with a result also shows that error's message.
     */
    public void inviteParticipants(List<String> participants) {
        final List<String> validParticipants = filterParticipants(participants);
        if (validParticipants.size() < 1) {
            return;
        }
        executor.execute(() -> {
            ApiResult<String> tokenResult = tokenApi.addMembers(joinKey, validParticipants);
            if (tokenResult == null || !tokenResult.isSuccess()) {
                ApiError e = null;
                if (tokenResult != null) {
                    e = tokenResult.getError();
                }
                logError("Error on invite participant to call", e);
                if (tokenResult == null) {
                    return;
                }
                final int msgid = tokenResult.getError().getMessageResourceId();

                // A failure that carries a result shows that error's message as a short toast
                // on the main thread.
                ThreadUtils.runOnMainThread(() -> Toast.makeText(
                        App.getAppContext(), msgid, Toast.LENGTH_SHORT).show());
                return;
            }
            String token = tokenResult.getValue();
            if (token == null) {
                reportError("Error on get new call token, 'token' is null");
                return;
            }
            this.token = token;
            try {
                // Gets the full requested list, so the map covers every address, with true only
                // for the filtered ones; a NotConnectedException is dropped.
                HashMap<String, Boolean> invites = buildInviteMap(participants, validParticipants);
                signalingApi.onCallStarted(this, joinKey, invites, GroupCallType.AUDIO);
            } catch (SmackException.NotConnectedException ignored) {
            }
        });
    }

    /**
     * For each added address: appends it to invitees if missing, appends its local part to
     * participants if that local part is in valid and not already there, and maps the address to
     * whether it was valid. For example, added ["a@d","b@d"] with valid ["a"] gives {a@d=true,
     * b@d=false}, and participants gains "a".
     */
    public HashMap<String, Boolean> buildInviteMap(List<String> added, List<String> valid) {
        HashMap<String, Boolean> invitesMap = new HashMap<>();

        if (added == null || added.size() < 1) {
            return invitesMap;
        }
        for (String member : added) {
            String jid = XmppStringUtils.parseLocalpart(member);
            boolean isOnCall = valid.contains(jid);
            if (!invitees.contains(member)) {
                invitees.add(member);
            }
            if (isOnCall) {
                if (!participants.contains(jid)) {
                    participants.add(jid);
                }
            }
            invitesMap.put(member, isOnCall);
        }
        return invitesMap;
    }

    /**
     * Accepts an incoming call; from any other state it fails the call at once. On the executor it
     * moves to CONNECTING, fetches a conference token for joinKey and the user's local part, posts
     * it for a join token, joins, adds peers, queues the local offer, then one offer per remote
     * peer, notifies the invitees and moves to STREAMING. After each blocking step it returns
     * quietly if the state has left CONNECTING, because endCall may have run on another thread.
     * The wake lock is taken right away on the caller's thread.
     */
    public void connect() {
        if (state != CallState.INCOMING_CALL) {
            setState(CallState.CALL_FAILED);
            return;
        }
        startTime = new Date();

        executor.execute(() -> {
            setState(CallState.CONNECTING);

            String userKey = AppPreferences.getInstance().getUserKey();
            ApiResult<String> tokenResult = tokenApi.getConferenceToken(joinKey, XmppStringUtils.parseLocalpart(userKey));
            if (tokenResult == null || !tokenResult.isSuccess()) {

                setState(CallState.CALL_FAILED);
                return;
            }
            if (state != CallState.CONNECTING) {
                return;
            }

            token = tokenResult.getValue();
            ApiResult<String> joinIntentResult = tokenApi.postBody(token);
            if (!joinIntentResult.isSuccess()) {

                setState(CallState.CALL_FAILED);
                return;
            }
            if (state != CallState.CONNECTING) {
                return;
            }
            JoinMeetingResponse meetingResponse =
                    signalingChannel.createRequest(joinIntentResult.getValue(), mediaConfig);
            if (meetingResponse == null) {

                setState(CallState.CALL_FAILED);
                return;
            }
            addPeersFrom(meetingResponse);
            if (state != CallState.CONNECTING) {
                return;
            }
            sendOffer();
            if (state != CallState.CONNECTING) {
                return;
            }
            startAllPeers();
            if (state != CallState.CONNECTING) {
                return;
            }
            try {
                signalingApi.onParticipantsInvited(this, invitees);
            } catch (SmackException.NotConnectedException e) {

                setState(CallState.CALL_FAILED);
                return;
            }
            if (state != CallState.CONNECTING) {
                return;
            }

            setState(CallState.STREAMING);
        });

        acquireWakeLock();
    }

    /**
     * Asks the server on the executor to remove the participant, stores the returned token, then
     * sends the kick notice. The name leaves participants only if that notice did not throw.
     * Errors show a message the same way inviteParticipants does.
     */
    public void kickParticipant(String participant) {
        executor.execute(() -> {
            ApiResult<String> removeMemberResult = tokenApi.removeMember(joinKey, participant);
            if (removeMemberResult == null || !removeMemberResult.isSuccess()) {
                ApiError e = null;
                if (removeMemberResult != null) {
                    e = removeMemberResult.getError();
                }
                logError("Error on delete participant from call", e);
                if (removeMemberResult == null) {
                    return;
                }
                final int msgid = removeMemberResult.getError().getMessageResourceId();

                ThreadUtils.runOnMainThread(() -> Toast.makeText(
                        App.getAppContext(), msgid, Toast.LENGTH_SHORT).show());
                return;
            }
            String token = removeMemberResult.getValue();

            if (token == null) {
                reportError("Error on get new call token, 'token' is null");
                return;
            }
            this.token = token;
            try {
                signalingApi.onCallInitiated(this, participant);
                participants.remove(participant);
            } catch (SmackException.NotConnectedException ignored) {
            }
        });
    }

    /**
     * On the executor: gives the local peer the default session if it has none, sets the
     * microphone flag, pushes the session to the local peer's room, then turns the first audio
     * track off or on. Requires localStream with at least one audio track.
     */
    public void setAudioMuted(boolean muted) {
        executor.execute(() -> {
            if (localPeer.getSession() == null) {
                localPeer.setSession(mediaConfig);
            }
            localPeer.getSession().setMicrophoneMuted(muted);
            signalingChannel.sendSession(localPeer.getRoomId(), localPeer.getSession());
            localStream.audioTracks.get(0).setEnabled(!muted);
        });
    }

    /**
     * Same steps as setAudioMuted for the camera flag and the first video track.
     */
    public void setVideoMuted(boolean muted) {
        executor.execute(() -> {
            if (localPeer.getSession() == null) {
                localPeer.setSession(mediaConfig);
            }
            localPeer.getSession().setCameraMuted(muted);
            signalingChannel.sendSession(localPeer.getRoomId(), localPeer.getSession());
            localStream.videoTracks.get(0).setEnabled(!muted);
        });
    }

    /**
     * Ends the call according to the current state, then always releases the wake lock. Before
     * answering, an outgoing call in INIT records code 4. While dialling or connected, it closes
     * every connection, sends an EMPTY end notice and records code 4 if this user started a call
     * that never reached streaming, otherwise code 5. A ringing incoming call records 3 if
     * declined, else 2, and sends a DECLINED notice. Every branch except END moves the state to
     * END.
     */
    public void endCall() {
        switch (state){
            case INIT:
                setState(CallState.END);
                historyRecorder.recordCallEvent(this, 4);
                break;

            case INITIATING_CALL:
            case WAITING_FOR_RESPONSE:
            case CONNECTING:
            case STREAMING:
                if (localPeer != null) {
                    signalingChannel.disconnect();
                }
                signalingChannel.connect();

                // Queued before setState(END) shuts the executor down, so the connections close
                // before the local stream disposal that the teardown queues after them.
                executor.execute(() -> {
                    if (localPeer != null && localPeer.getPeerConnection() != null){
                        localPeer.getPeerConnection().close();
                    }
                    synchronized (peers) {
                        for (GroupCallPeer p : peers) {
                            if (p.getPeerConnection() != null) {
                                p.getPeerConnection().close();
                            }
                        }
                    }
                });

                try {
                    signalingApi.onCallEnded(this, invitees, GroupCallDeclineExtension.GroupCallEndReason.EMPTY);
                } catch (SmackException.NotConnectedException e) {
                }
                // state still holds the pre-end value here because setState(END) runs only
                // afterwards.
                if (state == CallState.WAITING_FOR_RESPONSE
                        || state == CallState.INITIATING_CALL
                        || state == CallState.CONNECTING){
                    if (isInitiatedBySelf()) {
                        historyRecorder.recordCallEvent(this, 4);
                    } else {
                        historyRecorder.recordCallEvent(this, 5);
                    }
                } else {
                    historyRecorder.recordCallEvent(this, 5);
                }
                setState(CallState.END);
                break;

            case INCOMING_CALL:
                // The state moves to END before the notice is sent, so a NotConnectedException
                // cannot leave the call ringing.
                setState(CallState.END);
                if (declinePending) {
                    historyRecorder.recordCallEvent(this, 3);
                    declinePending = false;
                } else {
                    historyRecorder.recordCallEvent(this, 2);
                }
                try {
                    signalingApi.onCallEnded(this, invitees, GroupCallDeclineExtension.GroupCallEndReason.DECLINED);
                } catch (SmackException.NotConnectedException e) {
                }
                break;

            case END:
                signalingChannel.connect();
                break;
        }
        releaseWakeLock();
    }

    public void hangUp() {
        endCall();
    }

    /**
     * The stored join key is what connect later uses to fetch a conference token.
     */
    public void receiveIncomingCall(String joinKey) {
        this.joinKey = joinKey;
        setState(CallState.INCOMING_CALL);
    }

    /**
     * Holds the dependencies shared by every call it creates. Its field named peerFactory holds
     * the CallSignaling channel, and setPeerFactory swaps that channel for calls created
     * afterwards.
     */
    public static class CallFactory {

        CallEventListener signaling;
        CallSignaling peerFactory;
        MymApi tokenApi;
        PeerConnectionProvider config;

        public CallFactory(
                CallEventListener signaling,
                CallSignaling channel,
                MymApi tokenApi,
                PeerConnectionProvider config) {
            this.signaling = signaling;
            this.peerFactory = channel;
            this.tokenApi = tokenApi;
            this.config = config;
        }

        /**
         * Order matters: dependencies are assigned before setupSignaling, which needs them, and
         * the timeout is armed here, so its 45 seconds count from creation, not from startCall or
         * connect.
         */
        public GroupCall create() {
            GroupCall call = new GroupCall();
            call.signalingApi = signaling;
            call.signalingChannel = peerFactory;
            call.tokenApi = tokenApi;
            call.peerFactoryConfig = config;
            call.ringer = new RingerFacade();
            call.toneManager = new ToneManager();
            call.historyRecorder = GroupCallProvider.getHistoryRecorder();
            call.setupSignaling();
            call.scheduleTimeout(TIMEOUT_SCHEDULE);
            return call;
        }

        public GroupCall createWithJoinKey(String joinKey) {
            GroupCall call = create();
            call.joinKey = joinKey;
            return call;
        }
        public void setPeerFactory(CallSignaling peerFactory) {
            this.peerFactory = peerFactory;
        }
    }

    public List<String> getInvitees() {
        return invitees;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Before storing the stream, enables or disables its first audio and video tracks to match the
     * local session's mute flags, so the local peer must already have a session and the stream at
     * least one track of each kind.
     */
    public void setLocalStream(MediaStream localStream) {
        localStream.audioTracks.get(0).setEnabled(!localPeer.getSession().isMicrophoneMuted());
        localStream.videoTracks.get(0).setEnabled(!localPeer.getSession().isCameraMuted());
        this.localStream = localStream;

    }

    public MediaStream getLocalStream() {
        return localStream;
    }

    public void setVideoCapturer(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    /**
     * The display name is the call's random or assigned id.
     */
    @Override
    public String getDisplayName() {
        return callId;
    }

    public CallState getState() {
        return state;
    }

    public MutableLiveData<CallState> getStateLiveData() {
        return stateLiveData;
    }
    public LiveData<List<GroupCallPeer>> getPeersLiveData() {
        return peersLiveData;
    }

    public String getLocalJid() {
        return localJid;
    }

    public void setLocalJid(String userKey) {
        this.localJid = userKey;
    }

    public String getInitiatorJid() {
        return initiatorJid;
    }

    /**
     * Runs initiateCall on the executor and turns a false result into FAILED_TO_INIT; the wake
     * lock is taken right away on the caller's thread.
     */
    public void startCall() {
        executor.execute(() -> {
            if (!initiateCall()) {
                setState(CallState.FAILED_TO_INIT);
            }
        });
        acquireWakeLock();
    }

    /**
     * Substring test on the stored user key: with user key "alice@d" and initiator "alice" it
     * returns true. A null, empty or blank initiator gives false.
     */
    public boolean isInitiatedBySelf() {
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(initiatorJid)) {
            return false;
        }
        return AppPreferences.getInstance().getUserKey().contains(initiatorJid);
    }

    /**
     * The local user's own key, compared exactly, ends a still-ringing incoming call with code 6
     * and is otherwise ignored. Another user counts only during STREAMING or WAITING_FOR_RESPONSE:
     * the name is reduced to its local part and removed from participants, and a remote peer is
     * added if none has that room id. An outgoing call that was waiting starts streaming on its
     * first join. Joins in other states are ignored.
     */
    public void onParticipantJoined(String userKey) {
        if (AppPreferences.getInstance().getUserKey().equals(userKey)) {
            if (CallState.INCOMING_CALL == state) {
                setState(CallState.END);
                historyRecorder.recordCallEvent(this, 6);
            }
            return;
        }

        if ((CallState.STREAMING == state || CallState.WAITING_FOR_RESPONSE == state)) {
            if (XmppStringUtils.isBareJid(userKey)) {
                userKey = XmppStringUtils.parseLocalpart(userKey);
            }
            participants.remove(userKey);

            boolean userExists = false;
            synchronized (peers) {
                for (GroupCallPeer peer : peers) {
                    if (peer.getRoomId().equals(userKey)) {
                        userExists = true;
                        break;
                    }
                }
            }
            if (!userExists) {
                Attendee attendee = new Attendee();
                attendee.setName(userKey);
                attendee.setMediaState(mediaConfig);
                GroupCallPeer caller = peerFactory.createCall(attendee, localStream, false);

                synchronized (peers) {
                    peers.add(caller);
                    peersLiveData.postValue(peers);
                }
            }
            if (CallState.WAITING_FOR_RESPONSE == state) {
                setState(CallState.STREAMING);
            }
        }
    }

    /**
     * Updates endedBusy, then handles the leave. The local user's own key ends a still-ringing
     * incoming call with code 7 and is otherwise ignored. Any other name is reduced to its local
     * part, its first matching peer is removed and the list republished, and it leaves
     * participants. The call ends if the initiator left and no peers remain, or if no peers remain
     * and at most one participant is left; for example, empty peers with participants ["bob"] ends
     * the call.
     */
    public void onParticipantLeft(String name, GroupCallDeclineExtension.GroupCallEndReason reason) {
        if (endedBusy == null) {
            endedBusy = reason == GroupCallDeclineExtension.GroupCallEndReason.BUSY;
        } else if (reason != GroupCallDeclineExtension.GroupCallEndReason.BUSY){
            endedBusy = false;
        }

        if (AppPreferences.getInstance().getUserKey().equals(name)) {
            if (CallState.INCOMING_CALL == state) {
                setState(CallState.END);
                historyRecorder.recordCallEvent(this, 7);
            }

            return;
        }

        if (XmppStringUtils.isBareJid(name)) {
            name = XmppStringUtils.parseLocalpart(name);
        }

        synchronized (peers) {
            Iterator iterator = peers.iterator();
            while (iterator.hasNext()) {
                GroupCallPeer peer = (GroupCallPeer) iterator.next();
                if (peer.getRoomId().equals(name)) {
                    iterator.remove();
                    break;
                }
            }
        }
        peersLiveData.postValue(peers);

        participants.remove(name);
        // Requires initiatorJid to be set, since equals is called on it.
        if (initiatorJid.equals(name) && peers.size() == 0) {
            endCall();
        }

        if (peers.size() == 0 && participants.size() <= 1) {
            endCall();
        }
    }

    List<MucMember> getMucMembers() {
        List<MucMember> members = new ArrayList<>();
        for (String key : invitees) {
            // Keys that XmppStringUtils.isBareJid rejects are passed through XmppStringUtils.completeJidFrom with "youchat" first; every member
            // gets the value 2.
            if (!XmppStringUtils.isBareJid(key)) {
                key = XmppStringUtils.completeJidFrom(key, "youchat");
            }
            members.add(new MucMember(key, 2));
        }
        return members;
    }

    /**
     * Full JIDs of the participants, in order and including any repeats, followed by each remote
     * peer's room id, completed the same way and added only if not already present.
     */
    public ArrayList<String> getParticipantJids() {
        ArrayList<String> res = new ArrayList<>();

        for (String peer : participants) {
            if (!XmppStringUtils.isBareJid(peer)) {
                peer = XmppStringUtils.completeJidFrom(peer, "youchat");
            }
            res.add(peer);
        }

        synchronized (peers) {
            for (GroupCallPeer peer : peers) {
                String roomId = peer.getRoomId();
                if (!XmppStringUtils.isBareJid(roomId)) {
                    roomId = XmppStringUtils.completeJidFrom(roomId, "youchat");
                }
                if (!res.contains(roomId)) {
                    res.add(roomId);
                }
            }
        }

        return res;
    }

    String getJoinKey() {
        return joinKey;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Null while nobody has left; true means every leave so far had reason BUSY.
     */
    public Boolean getEndedBusy() {
        return endedBusy;
    }
}
