/*
 * Tracks one call per peer id in a static map and drives the ringer, tones, speaker lock, audio
 * router, notifications, the WebRTC client and a bound CallingService through a numeric call step
 * that only ever rises. An incoming call enters through handleIncomingCall or getOrCreate, then
 * startCall rings and binds the service. acceptCall, or a media-button press, binds the service
 * and queues ACCEPT_CALL until the shared XMPP connection is authenticated. Signaling callbacks
 * advance the step and update a weakly held SessionListener. Every closing path raises the step to
 * 7 or 8 and calls scheduleTeardown, which unbinds the service, releases media resources and drops
 * the session from the map.
 */
package com.cylevel.youchat.calls.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.call.AudioRouter;
import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.call.CallLogger;
import com.cylevel.youchat.call.PowerLock;
import com.cylevel.youchat.call.RingerFacade;
import com.cylevel.youchat.call.ToneManager;
import com.cylevel.youchat.call.XmppRtcClient;
import com.cylevel.youchat.call.history.CallRepository;
import com.cylevel.youchat.calls.ui.call.CallActivity;
import com.cylevel.youchat.calls.util.NotificationUtils;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.BroadcastUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AbstractConnectionClosedListener;
import org.jivesoftware.smack.XMPPConnection;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.EglBase;

/**
 * Steps set in this class are 0 in startCall, 1 when the call screen opens, 2 on accept or join, 4
 * when the session arrives, 5 when media connects, 6 when media is lost, 7 on decline or failure
 * and 8 on hang-up or reject.
 */
public class CallSession implements CallingService.CallEventListener, CallSignaling.SignalingObserver, CallSignaling.CallListener {

    private static final String TAG = "a";

    /**
     * Keyed by args.peerId. getOrCreate adds entries and teardown removes them. Compound
     * get-then-put steps also lock the map itself, so two callers for the same peer share one
     * session.
     */
    private static Map<String, CallSession> sessions = new ConcurrentHashMap<>();

    /**
     * Callback invoked once the calling service is bound, or when binding fails.
     */
    public interface SessionCallback {
        /**
         * Run from onServiceConnected once the binder is stored, and only while rtcClient is still
         * set.
         */
        void onSessionStarted();

        /**
         * Run when onServiceConnected finds rtcClient already released, or when bindService
         * returns false or throws.
         */
        void onSessionFailed();
    }


    /**
     * Interface used to convey the call events from the session to the UI.
     */
    public interface SessionListener {
        /**
         * Receives 0 after a reject, abort or unanswered end, 2 or 0 after a remote hang-up, 4 or
         * 5 after a decline, and 5 after a media failure.
         */
        void showStep(int step);

        void setVideoMode(boolean videoOn);

        void showConnected();

        void setConnected(boolean connected);

        void refreshStatus();

        void showInProgress();

        void showSpeakerState(boolean[] speakerTypes, int selectedType);

        /**
         * allowAutomatic carries the current isRemoteMuted result, which is true whenever the
         * service is not bound.
         */
        void showVideo(boolean allowAutomatic);
    }


    /**
     * Holds the callback that onServiceConnected runs. Each new bind replaces it, and acceptCall
     * also swaps it while a bind is still in flight.
     */
    private SessionCallback pendingCallback;
    /**
     * Held weakly so the session does not keep a closed screen alive. clearListener and teardown
     * drop it, and getListener returns null after that.
     */
    private WeakReference<SessionListener> listener;
    /**
     * Ongoing-call notification, built lazily by ensureNotification and rebuilt whenever the
     * builder changes.
     */
    private Notification notification = null;
    /**
     * Built once by showCallNotification and used as the foreground notification while ringing.
     */
    private Notification incomingNotification = null;

    /**
     * Derived from peerId.hashCode(). The incoming notification, the ongoing notification and the
     * foreground service all share this id, so one cancel removes whichever is showing.
     */
    private int notificationId;
    private ToneManager toneManager;
    private RingerFacade ringer;
    private CallKeepAliveTimer keepAliveTimer;
    private PhoneStateReceiver stateMonitor;
    private AudioRouter audioRouter;
    private XmppRtcClient rtcClient;
    /**
     * Released 400 ms after teardown, together with the tone stop.
     */
    private PowerLock speaker = null;
    private CallSignaling.PeerInfo args;
    private MediaSessionCompat mediaSession;


    private NotificationCompat.Builder notificationBuilder = null; // use to update the notification
    /**
     * Starts from args.muted and is replaced on each onRemoteMuted. It feeds
     * audioRouter.setVideoActive.
     */
    private boolean videoCall = true;
    /**
     * Set only on the first onMediaConnected, so a media reconnect keeps the original start. It
     * stays null for calls that never connected, and the call-log saves receive that null.
     */
    private Date connectTime;
    private Date createdAt;
    private CallLogger callLog;
    private CallSignaling.CallSession joinParams;
    private EglBase eglBase;
    @Nullable private SurfaceViewRenderer localView;
    @Nullable
    private SurfaceViewRenderer remoteView;
    @Nullable private CallingService.ServiceBinder binder = null;
    private BroadcastReceiver networkReceiver;
    private XMPPConnection watchedConnection;
    private AbstractConnectionClosedListener connectionListener;
    /**
     * Last known authentication state. setPendingState runs ACCEPT_CALL only while this is true
     * and otherwise stores it.
     */
    private boolean connected;

    /**
     * BOUND is set as soon as a bind is requested, before the binder arrives. isBound therefore
     * also requires a non-null binder.
     */
    private static final int BIND_STATE_NOT_BOUND = 0;
    private static final int BIND_STATE_BOUND = 1;
    // call progress step; it only ever increases (see updateCallStep)
    private int callState;

    private int bindState = BIND_STATE_NOT_BOUND;
    private CallPendingState pendingState = null;


    /**
     * Debounce flag for the media button. It is set on a press and cleared 2000 ms later.
     */
    private boolean buttonHeld = false;
    private boolean held;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The session and EGL context are handed to the service before the rtcClient check, so
            // the service gets them even on the failure path.
            binder = (CallingService.ServiceBinder) service;
            CallingService dataService = getCallingService();
            dataService.setSession(CallSession.this);
            dataService.setEglBase(getEglBase());

            // teardown nulls rtcClient. A connection that arrives after teardown therefore reports
            // failure and stops the service.
            if (rtcClient == null) {
                if (pendingCallback != null) {
                    pendingCallback.onSessionFailed();
                }
                dataService.stopSelf();
                return;
            } else {
                dataService.setRtcClient(rtcClient);
            }

            // bindToService already set BOUND. Setting it again restores it if
            // onServiceDisconnected ran in between.
            bindState = BIND_STATE_BOUND;
            if (pendingCallback != null) {
                pendingCallback.onSessionStarted();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, isBound is false even if bindState was BOUND, and every
            // service-forwarding method falls back to its default.
            binder = null;
            bindState = BIND_STATE_NOT_BOUND;
        }
    };

    public CallSession(CallSignaling.PeerInfo args) {
        // Once the step reaches 5 (media connected), connectivity broadcasts are ignored. Before
        // that, each broadcast re-reads the shared connection's authentication state.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getCallState() >= 5) {
                    return;
                }
                onConnectionStateChange(createConnection().isAuthenticated());
            }
        };

        this.bindState = BIND_STATE_NOT_BOUND;
        this.args = args;
        notificationId = this.args.peerId.hashCode();
        this.videoCall = this.args.muted;

        // The session is passed twice, as the signaling observer and as the call listener.
        this.rtcClient = new XmppRtcClient(this, this, this.args);
        this.callLog = new CallLogger();
        this.createdAt = new Date();

        BroadcastUtils.registerConnectionReceiver(networkReceiver);
        // Stopped when media connects or at teardown, and restarted on onCallDeclined.
        this.keepAliveTimer = CallKeepAliveTimer.start(this.args.peerId);
        this.ringer = new RingerFacade();
        this.toneManager = new ToneManager();
        // toneManager and ringer must exist before this line. watchConnection reports the state at
        // once, and onConnectionStateChange may play the call-waiting tone.
        watchConnection(createConnection());
        // For args.isVideo sessions, the call-waiting tone starts right away when the connection
        // is not authenticated and nothing is ringing.
        if (this.args.isVideo && !createConnection().isAuthenticated() && !ringer.isRinging()) {
            this.toneManager.playCallWaitingTone();
        }


        // PowerLock runs this to push the speaker types and selection to the listener and the
        // audio router.
        this.speaker = PowerLock.create(App.getAppContext(), new Runnable() {
            @Override
            public void run() {
                notifySpeakerState();
            }
        });
        setupStateMonitor();
        audioRouter = new AudioRouter(App.getAppContext());
        mediaSession = new MediaSessionCompat(App.getAppContext(), "MEDIA_SESSION");
        // FLAG_HANDLES_MEDIA_BUTTONS routes headset button presses to the callback below.
        // setActive at the end of the constructor starts that routing.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(@NonNull Intent mediaButtonEvent) {
                Log.d(TAG, "mediaButtonEvent " + mediaButtonEvent);
                Log.d(TAG, "mediaButtonEvent " + mediaButtonEvent.getExtras());
                // A second press within 2000 ms of the first returns false, so it is not consumed.
                if (isButtonHeld()) {
                    return false;
                }
                setButtonHeld(true);

                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CallSession.this.setButtonHeld(false);
                    }
                }, 2000);

                // At step 0 a press on a session without args.isVideo accepts the call. Any other
                // step up to 6 rejects it, so a press at step 5 hangs up. At 7 or 8 the press is
                // consumed and does nothing.
                if (!CallSession.this.args.isVideo && getCallState() == 0) {
                    SessionListener listener = getListener();
                    if (listener != null) {
                        listener.showConnected();
                    }

                    acceptCall();
                } else if (getCallState() <= 6) {
                    rejectCall();
                }
                return true;
            }
        });
        mediaSession.setActive(true);
    }

    /**
     * Every closing path ends here. The posted runnable unregisters the network receiver, tells
     * the service the session closed, then runs teardown.
     */
    private void scheduleTeardown() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                BroadcastUtils.unregisterConnectionReceiver(networkReceiver);
                CallingService dataService = getCallingService();
                if (dataService != null) {
                    dataService.onSessionClosed();
                }
                teardown();
            }
        });
    }

    /**
     * The order matters. Listeners and timers stop first so no callback can restart work. The
     * session leaves the map so hasActiveSessions can become false. Then the service is unbound
     * and the media objects are released.
     */
    private synchronized void teardown() {
        stateMonitor.clearListener();
        if (watchedConnection != null && connectionListener != null) {
            watchedConnection.removeConnectionListener(connectionListener);
        }


        if (keepAliveTimer != null) {
            keepAliveTimer.stop();
        }

        listener = null;

        if (args != null) {
            // Once this entry is removed, a later getOrCreate for the same peer builds a fresh
            // session.
            sessions.remove(args.peerId);
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (serviceConnection != null) {
            if (serviceConnection != null) {
                // The service is stopped and its foreground notification removed before unbinding.
                // serviceConnection is then set to null, so a repeated teardown skips this block.
                if (bindState != BIND_STATE_NOT_BOUND) {
                    CallingService dataService = getCallingService();
                    if (dataService != null) {

                        if (dataService.isForeground()) {
                            dataService.stopForeground(true);
                        }
                        dataService.stopSelf();
                    }
                    App.getAppContext().unbindService(serviceConnection);
                    bindState = BIND_STATE_NOT_BOUND;
                    serviceConnection = null;
                } else {
                    Log.d(TAG, "connection already closed " + bindStateName(bindState));
                }
            }
        }
        if (rtcClient != null) {
            rtcClient.release();
        }
        // onServiceConnected checks this null to detect a binding that completes after teardown.
        rtcClient = null;

        NotificationUtils.cancelNotification(App.getAppContext(), notificationId);
        if (audioRouter != null) {
            audioRouter.release();
        }

        // A busy or prompt tone started just before teardown keeps playing for about 400 ms before
        // this stops it. The speaker lock is released on the same delay.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                toneManager.stopTone();
                if (speaker != null) {
                    speaker.setActive(false);
                    speaker.release();
                    speaker = null;
                }
            }
        }, 400);

        if (ringer != null && ringer.isRinging()) {
            ringer.stop();
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Used only in log messages. Unexpected values print as "UNKNOWN/" followed by the number.
     */
    private static String bindStateName(int bindState) {
        switch (bindState) {
            case BIND_STATE_BOUND:
                return "BIND_STATE_BOUND";
            case BIND_STATE_NOT_BOUND:
                return "BIND_STATE_NOT_BOUND";
            default:
                return "UNKNOWN/" + bindState;
        }
    }

    /**
     * Builds the notification but does not post it. startCall later passes it to startForeground.
     * Tapping it opens the chat for args.peerId on top of the MainChatActivity parent stack.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
     */
    private void showCallNotification(@NonNull Context context) {
        if (incomingNotification == null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainChatActivity.class);
            stackBuilder.addNextIntent(MainChatActivity.createChatSidIntent(context, args.peerId));
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
            Context ctx = App.getAppContext();
            incomingNotification = NotificationUtils.buildIncomingCallNotification(ctx, args.peerId, args.displayName, args.muted, resultPendingIntent);
        }
    }

    /**
     * Returns the connection held by XmppConnectionHolder's manager for the stored user name and
     * access token. Callers use it to read the current authentication state.
     */
    private XMPPConnection createConnection() {
        AppPreferences preferences = AppPreferences.getInstance();
        return XmppConnectionHolder.getManager(preferences.getUserName(), preferences.getAccessToken()).getConnection();
    }

    private CallingService getCallingService() {
        if (binder == null) {
            return null;
        }
        return binder.getService();
    }

    public static boolean hasActiveSessions() {
        synchronized (sessions) {
            return !sessions.isEmpty();
        }
    }

    /**
     * Called both on accept and when the session description arrives. The isStarted check inside
     * makes the second call do nothing.
     */
    private void updateSpeakerVolume() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // Starts the speaker only once; later calls do nothing while it is started. When
                // args.muted is set and no headset is connected, output type "0" (the speaker) is
                // selected. Otherwise the current output type is reapplied.
                if (speaker != null && !speaker.isStarted()) {
                    speaker.start();
                    if (args.muted && !speaker.isHeadsetConnected()) {
                        speaker.setSelectedType("0");
                    } else {
                        speaker.setSelectedType("" + speaker.getVolume());
                    }
                    speaker.setActive(true);
                }
            }
        });
    }

    /**
     * Reads speaker without a null check, so it relies on the speaker lock still being held.
     */
    @AnyThread
    private synchronized void notifySpeakerState() {
        Log.d(TAG, "Speaker is " + (speaker.isSpeakerOn() ? "on" : "off"));
        SessionListener listener = getListener();
        if (listener != null) {
            listener.showSpeakerState(speaker.getSpeakerTypes(), speaker.getSelectedType());
        }
        if (audioRouter != null) {
            audioRouter.setSpeakerType(speaker.getSelectedType());
        }
    }

    /**
     * Builds only when either field is missing. Later changes go through notificationBuilder
     * followed by a fresh build().
     */
    private void ensureNotification() {
        if (notificationBuilder == null || notification == null) {
            Context ctx = App.getAppContext();
            notificationBuilder = NotificationUtils.buildOngoingCallNotification(ctx, args.peerId, args.displayName, args.muted);
            notification = notificationBuilder.build();
        }
    }

    /**
     * The monitor reports phone call states. An incoming phone call before media connects rejects
     * this call. Going off-hook rejects it at any step. At step 5 the listener is asked to show
     * video, depending on whether audio is on.
     */
    private void setupStateMonitor() {
        stateMonitor = new PhoneStateReceiver();
        stateMonitor.setListener(new PhoneStateReceiver.CallStateListener() {
            @Override
            public void onIdle() {
                if (getCallState() == 5 && !isAudioOn()) {
                    boolean allowAutomatic = isRemoteMuted();
                    SessionListener listener = getListener();
                    if (listener != null) {
                        listener.showVideo(allowAutomatic);
                    }
                }
            }

            @Override
            public void onRinging() {
                // Both checks can run on one event. After a reject the step is 8, so the second
                // branch does not fire.
                if (getCallState() < 5) {
                    rejectCall();
                }
                if (getCallState() == 5 && isAudioOn()) {
                    boolean allowAutomatic = isRemoteMuted();
                    SessionListener listener = getListener();
                    if (listener != null) {
                        listener.showVideo(allowAutomatic);
                    }
                }
            }

            @Override
            public void onOffhook() {
                rejectCall();
            }
        });
    }

    private synchronized boolean isButtonHeld() {
        return buttonHeld;
    }

    /**
     * Class-level and map-level locks both guard this. A new session registers receivers and
     * starts timers in its constructor, so it must be created at most once per peerId.
     */
    public static synchronized CallSession getOrCreate(@NonNull CallSignaling.PeerInfo args) {
        synchronized (sessions) {
            CallSession session = sessions.get(args.peerId);
            if (session == null) {
                session = new CallSession(args);
                sessions.put(args.peerId, session);
            }
            return session;
        }
    }

    /**
     * Posted, so the views are set after the current work finishes. A null view is simply not set.
     */
    private void attachViews(@NonNull final CallingService service) {

        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (localView != null) {
                    service.setLocalView(localView);
                }
                if (remoteView != null) {
                    service.setRemoteView(remoteView);
                }
            }
        });
    }

    /**
     * bindState is set to BOUND before bindService, so a second call returns early while the first
     * bind is pending. When the bind fails or throws, the session is torn down at once, bindState
     * is reset and callback.onSessionFailed runs.
     */
    private void bindToService(@NonNull SessionCallback callback) {
        if (this.bindState == BIND_STATE_BOUND) {
            Log.d(TAG, "already bound " + bindStateName(this.bindState));
            return;
        }
        this.bindState = BIND_STATE_BOUND;
        this.pendingCallback = callback;
        Intent serviceIntent = new Intent(App.getAppContext(), CallingService.class);
        boolean result = false;
        try {
            result = App.getAppContext().bindService(serviceIntent, serviceConnection , Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "Failed binding to service " + serviceConnection);
        }
        if (!result) {
            BroadcastUtils.unregisterConnectionReceiver(networkReceiver);
            teardown();
            this.bindState = BIND_STATE_NOT_BOUND;
            callback.onSessionFailed();
        }
    }

    /**
     * Posted, then run under the sessions lock. With no one-to-one session and no group call, a
     * sessionId that CallRepository already knows is skipped, and any other sessionId gets a new
     * ringing session. When the user is busy and no session is stored under sessionId, a session
     * is created only to record a missed call, which then rejects itself.
     */
    public static void handleIncomingCall(@NonNull final String sessionId, @NonNull final String jidFrom,
                                          final boolean isVideoCall, @NonNull final Context context) {

        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CallSession.sessions) {
                    Log.d(TAG, "NEW SESSION " + sessionId);
                    if (!hasActiveSessions() && GroupCallProvider.getCallService().getCall() == null) {
                        if (CallRepository.exists(sessionId)) {
                            Log.d(TAG, "SESSION ALREADY PROCESSED " + sessionId);
                            return;
                        }
                        CallSession session = getOrCreate(new CallSignaling.PeerInfo(jidFrom, sessionId, false, isVideoCall));
                        session.startCall(context);
                        Log.d(TAG, "START NEW CALL SESSION " + sessionId);
                    } else if (sessionId != null && CallSession.getSession(sessionId) == null){
                        CallSession session = getOrCreate(new CallSignaling.PeerInfo(jidFrom, sessionId, false, isVideoCall));
                        session.recordMissedCall();
                        Log.d(TAG, "Busy " + sessionId);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when CallRepository already has sessionId. Otherwise it shows the notification
     * and logs the call under the bare JID parsed from displayName.
     */
    public static void showMissedCall(@NonNull final String sessionId, @NonNull final String displayName,
                                      final boolean isVideoCall, @NonNull final Date date) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (!CallRepository.exists(sessionId)) {
                    NotificationUtils.showMissedCallNotification(App.getAppContext(), displayName, isVideoCall, date);
                    CallLogger.saveMissedCall(sessionId, org.jxmpp.util.XmppStringUtils.parseBareJid(displayName), isVideoCall, date);
                }
            }
        });
    }

    private void watchConnection(@NonNull XMPPConnection connection) {
        // The listener stays on the shared connection until teardown. The current state is reported once right
        // away, so the session does not wait for the first event.
        watchedConnection = connection;
        connectionListener = new AbstractConnectionClosedListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                onConnectionStateChange(connection.isAuthenticated());
            }

            @Override
            public void connectionTerminated() {
                // connected is forced to false after the state report, whatever isAuthenticated
                // returned. Pending actions then wait for the next authenticated event.
                onConnectionStateChange(createConnection().isAuthenticated());
                connected = false;
            }
        };
        connection.addConnectionListener(connectionListener);
        this.onConnectionStateChange(createConnection().isAuthenticated());
    }


    /**
     * Re-checks the live connection and updates connected to match. On success it calls
     * setPendingState, which clears pendingState for ACCEPT_CALL and so ends the loop in
     * onConnectionStateChange.
     */
    private boolean tryRunPending(@NonNull CallPendingState pending, @Nullable XMPPConnection connection) {
        if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            connected = false;
            return false;
        }
        connected = true;
        setPendingState(pending);
        return true;
    }

    public static CallSession getSession(@NonNull String sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /**
     * The chat opens only when RingingStateReceiver.dispatchRinging returns false for this peer.
     * FLAG_UPDATE_CURRENT keeps any existing pending intent and refreshes its extras.
     */
    private void openChatActivity(@NonNull Context context) {

        if (!RingingStateReceiver.dispatchRinging(args.peerId)) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainChatActivity.class);
            stackBuilder.addNextIntent(MainChatActivity.createChatSidIntent(context, args.peerId));
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            if (resultPendingIntent != null) {
                try {
                    resultPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "Open Call Canceled. ", e);
                }
            }
        }
    }

    @AnyThread
    private synchronized void setButtonHeld(boolean buttonHeld) {
        this.buttonHeld = buttonHeld;
    }

    public void resetTimers() {
        ringer.stop();
        toneManager.stopTone();
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * The service views are cleared only when both views are set and the service is bound. The
     * local references are dropped in every case.
     */
    public void detachViews() {
        if (localView != null && remoteView != null && isBound()) {
            CallingService service = getCallingService();
            if (service != null) {
                service.clearViews();
            }
        }
        localView = null;
        remoteView = null;
    }

    /**
     * Rebuilds from the builder so any builder changes appear, then reposts under notificationId.
     */
    public void refreshNotification() {
        ensureNotification();
        notification = notificationBuilder.build();
        NotificationUtils.showNotification(App.getAppContext(), notification, notificationId);
    }

    /**
     * Does nothing unless the shared connection is authenticated. Otherwise it starts the WebRTC
     * call, plays the ringing tone and raises the step to 2.
     */
    public void joinCall() {
        if (!createConnection().isAuthenticated()) {
            Log.e(TAG, "Failed to join call session state NOT CONNECTEd");
            return ;
        }
        this.rtcClient.startCall();
        this.toneManager.playRingingTone();
        updateCallStep(2);
    }

    public void endCallOnService() {
        if (isBound()) {
            binder.getService().hangUp();
        }
    }

    public void switchCamera() {
        if (isBound()) {
            binder.getService().switchCamera();
        }
    }

    /**
     * The missed-call notification appears only for sessions without args.isVideo, and those are
     * saved with status 2. Sessions with args.isVideo are saved with status 4. The listener shows
     * step 5 when offline and 4 when online. The busy tone plays until teardown's delayed stop.
     */
    public void declineCall() {
        if (!args.isVideo) {
            Context context = App.getAppContext();
            NotificationUtils.showMissedCallNotification(context, this.args.displayName, args.muted, new Date());
        }
        if (callLog != null) {
            callLog.markDeclined(args.peerId);
        }

        if (this.callLog != null) {
            if (!args.isVideo) {
                callLog.saveWithStatus(args, connectTime, 2);
            } else {
                callLog.saveWithStatus(args, connectTime, 4);
            }
        }
        SessionListener listener = getListener();

        if (listener != null) {
            listener.showStep(!createConnection().isAuthenticated() ? 5 : 4);
        }
        ringer.stop();
        toneManager.playBusyTone();
        updateCallStep(7);
        scheduleTeardown();
    }

    /**
     * Defaults to true when no service is bound.
     */
    public boolean isRemoteMuted() {
        if (isBound()) {
            return binder.getService().isRemoteMuted();
        }
        return true;
    }

    /**
     * When bound, the audio router is told video is active if videoCall is set or the service
     * reports true. When unbound, it returns true and does nothing else.
     */
    public boolean updateAudioRoute() {
        if (isBound()) {
            boolean audioInPhoneGoneOnly = binder.getService().updateAudioRoute();
            if (audioRouter != null) {
                audioRouter.setVideoActive(videoCall || audioInPhoneGoneOnly);
            }
            return audioInPhoneGoneOnly;
        }
        return true;
    }


    /**
     * Ignored once the step is 7 or more. Example: a session without args.isVideo, ringing at step
     * 0, is saved with status 2, shows step 0 and gets a missed-call notification. At step 5 the
     * same session is saved with status 4 and shows step 0 without the notification.
     */
    @Override
    public void onConnected() {
        if (isClosed()) {
            Log.d(TAG, "Session is already closed");
            return;
        }
        CallSession session = this;

        if (callLog != null) {
            callLog.markFinished(args.peerId);
        }
        if (callLog != null) {
            int remoteState = (args.isVideo || getCallState() >= 5) ? 4 : 2;
            callLog.saveWithStatus(args, connectTime, remoteState);
        }

        Log.d(TAG, "Remote end hung up; dropping PeerConnection");

        SessionListener listener = session.getListener();

        if (listener != null) {
            listener.showStep(!args.isVideo || getCallState() >= 5 ? 0 : 2);
        }
        if (!args.isVideo && getCallState() < 5) {
            Context context = App.getAppContext();
            NotificationUtils.showMissedCallNotification(context, this.args.displayName, args.muted, new Date());

        }
        session.updateCallStep(8);
        session.ringer.stop();
        session.toneManager.playPromptTone();
        session.scheduleTeardown();
    }

    /**
     * The integer is stored as its decimal string, so 1 becomes "1".
     */
    public void setSpeakerType(int type) {
        if (speaker != null) {
            speaker.setSelectedType("" + type);
        }
    }

    /**
     * Starts CallActivity and raises the step to 1. It also syncs the audio router with the
     * current speaker selection and records a video or audio call metric according to args.muted.
     */
    @MainThread
    public void openCallScreen(@NonNull Activity activity) {
        CallActivity.start(activity, args.peerId);
        callLog.addActiveCall(args.peerId, args.displayName, args.muted);
        updateCallStep(1);
        audioRouter.setSpeakerType(speaker.getSelectedType());
        if (args.muted) {
            App.getCacheManager().trackCallVideo();
        } else {
            App.getCacheManager().trackCallAudio();
        }
    }

    @MainThread
    public void startCall(@NonNull final Context context) {
        // When the phone is already in a call, the incoming call is logged, shown as missed and
        // rejected without ringing.
        if (PhoneStateReceiver.isCallActive(context)) {
            callLog.addIncomingCall(args.peerId, args.displayName, args.muted);
            NotificationUtils.showMissedCallNotification(context, args.displayName, args.muted, new Date());
            rejectCall();
            return;
        }
        ringer.start();
        callLog.addIncomingCall(args.peerId, args.displayName, this.args.muted);
        // When dispatchRinging returns true, the ringer still runs, but this method neither builds
        // the incoming notification nor binds the service.
        if (!RingingStateReceiver.dispatchRinging(args.peerId)) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    showCallNotification(context);
                    bindToService(new SessionCallback() {
                        @Override
                        public void onSessionStarted() {
                            CallingService service = getCallingService();
                            if (service != null) {
                                service.startForeground(notificationId, incomingNotification);
                                service.setForeground(true);
                                // updateCallStep never lowers the step. Passing 0 only pushes the
                                // current step to the audio router.
                                updateCallStep(0);
                                attachViews(service);
                            }
                        }

                        @Override
                        public void onSessionFailed() {

                        }
                    });
                }
            });
        }
    }

    /**
     * While disconnected the state is only stored, and onConnectionStateChange replays it later.
     * When connected, ACCEPT_CALL is sent to the WebRTC client at once and cleared.
     */
    public void setPendingState(@NonNull CallPendingState pendingState) {
        if (!connected) {
            this.pendingState = pendingState;
            return;
        }
        if (pendingState == CallPendingState.ACCEPT_CALL) {
            this.rtcClient.acceptCall();
            this.pendingState = null;
        }
    }

    /**
     * A null listener is ignored and the previous one is kept. A closed session shows its final
     * step: step 7 shows 5 and records a failure, and step 8 shows 2. Otherwise the listener gets
     * the current connection and speaker state.
     */
    @UiThread
    public void attachListener(@Nullable SessionListener listener) {
        if (listener == null) {
            return;
        }
        this.listener = new WeakReference<>(listener);

        if (getCallState() == 7) {
            listener.showStep(5);
            App.getCacheManager().trackCallFailed();
            return;
        } else if (getCallState() == 8) {
            listener.showStep(2);
            return;
        }

        CallSession session = this;
        session.onConnectionStateChange(session.createConnection().isAuthenticated());
        SessionListener sessionListener = session.getListener();
        if (sessionListener != null) {
            sessionListener.showSpeakerState(speaker.getSpeakerTypes(), speaker.getSelectedType());
        }
    }

    /**
     * bindToService returns at once when bindState is already BOUND. In that case this callback is
     * neither stored nor run.
     */
    @Override
    public void onSessionReceived(@NonNull final CallSignaling.CallSession session) {
        callLog.markAccepted(args.peerId);
        joinParams = session;
        toneManager.stopTone();

        updateCallStep(4);

        updateSpeakerVolume();
        bindToService(new SessionCallback() {
            @Override
            public void onSessionStarted() {
                CallingService dataService = getCallingService();
                if (dataService != null) {
                    dataService.setPeerInfo(args);
                    dataService.setCallSession(joinParams);
                    attachViews(dataService);
                    SessionListener listener = getListener();
                    if (listener != null) {
                        listener.showConnected();
                    }
                }
            }

            @Override
            public void onSessionFailed() {

            }
        });
    }

    @Override
    public void onRemoteSdp(@NonNull String description) {
        SessionListener listener = getListener();
        if (listener != null) {
            listener.setConnected(false);
        }
    }

    /**
     * The views are kept so a later attachViews can use them. When the service is already bound
     * they are set on it immediately.
     */
    public void setVideoViews(SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        this.localView = localView;
        this.remoteView = remoteView;
        if (isBound()) {
            CallingService service = getCallingService();
            if (service != null) {
                service.setRemoteView(this.remoteView);
                service.setLocalView(this.localView);
            }
        }
    }
    @Override
    public void onRemoteMuted(boolean videoOn) {
        Log.d(TAG,"Call changed to " + (videoOn?"video":"audio"));
        SessionListener listener = getListener();

        if (listener != null) {
            listener.setVideoMode(videoOn);
        }

        // Stored before the audio router update so it sees the new mode together with the
        // service's video state.
        videoCall= videoOn;

        if (audioRouter != null) {
            audioRouter.setVideoActive(videoCall || isVideoOn());
        }
    }

    /**
     * Whole seconds after creation, truncated, and compared strictly. Example: a date 30,900 ms
     * after createdAt gives 30, so the result is false for 30 and true for 29. A date before
     * createdAt gives a negative duration and false.
     */
    public boolean isOlderThan(@NonNull Date date, int numSeconds) {
        long end = date.getTime();
        long begin = createdAt.getTime();
        long duration = (end - begin) / 1000;
        return duration > numSeconds;
    }

    @Override
    public void onCallConnected() {
    }


    /**
     * Example: at step 5, a call with 2 leaves the step at 5. The audio router still receives the
     * current step on every call.
     */
    public synchronized void updateCallStep(int nextCallState) {
        if (nextCallState > callState) {
            callState = nextCallState;
        }
        if (audioRouter != null) {
            audioRouter.setCallState(callState);
        }
    }

    /**
     * Opens the chat unless RingingStateReceiver handles the ringing, then records the active call
     * and raises the step to 1.
     */
    @MainThread
    public void joinFromNotification(Context context) {
        if (!RingingStateReceiver.dispatchRinging(args.peerId)) {
            openChatActivity(context);
        }
        callLog.addActiveCall(args.peerId, args.displayName, args.muted);
        updateCallStep(1);
    }

    @Override
    public void onError(@NonNull String description) {
        SessionListener listener = getListener();

        if (listener != null) {
            listener.setConnected(false);
        }
    }

    @Override
    public void onAudioToggle(boolean micEnabled) {
    }

    /**
     * Raises the step to 6, which onMediaConnected's updateCallStep(5) cannot lower. The step
     * therefore stays 6 after a media loss.
     */
    @Override
    public void onMediaLost() {
        // The call-waiting tone starts only if no tone is already playing.
        updateCallStep(6);
        if (!toneManager.isPlaying()) {
            toneManager.playCallWaitingTone();
        }
        SessionListener listener = getListener();
        if (listener != null) {
            listener.setConnected(false);
        }
    }

    public void onConnectionStateChange(boolean connected) {
        Log.d(TAG, "onConnectionStateChange: " + connected);
        // Set first so the listener update and the tone check use the reported value.
        this.connected = connected;

        SessionListener listener = getListener();
        if (listener != null) {
            listener.setConnected(connected);
        }

        // For args.isVideo sessions that have not progressed past step 2, losing the connection
        // starts the call-waiting tone unless a tone is already playing.
        if (!connected && getCallState() <= 2 && args.isVideo && !toneManager.isPlaying()) {
            this.toneManager.playCallWaitingTone();
        }


        // Each pass re-reads the live connection. The loop stops when a pending action runs and
        // clears pendingState, or returns early, leaving it queued, when the connection is
        // unusable.
        while (pendingState != null) {
            if (!tryRunPending(pendingState, createConnection())) {
                return;
            }
        }
        // Restores the reported value after tryRunPending may have overwritten it.
        this.connected = connected;
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public void onCallDeclined() {

        if (keepAliveTimer != null) {
            keepAliveTimer.restart();
        }
    }

    /**
     * Shows step 5 and plays the prompt tone. The step then rises to 7, so isClosed becomes true
     * before the teardown runs.
     */
    @Override
    public void onMediaFailed() {
        SessionListener listener = getListener();

        if (listener != null) {
            listener.showStep(5);
        }
        toneManager.playPromptTone();
        updateCallStep(7);
        scheduleTeardown();
        App.getCacheManager().trackCallFailed();
    }

    /**
     * With no listener attached and video on, the audio route is refreshed through the service
     * instead.
     */
    @Override
    public void onMediaStalled() {
        SessionListener listener = getListener();
        if (listener != null) {
            listener.refreshStatus();
        } else if (isVideoOn()) {
            updateAudioRoute();
        }
    }

    /**
     * The chronometer counts from connectTime, so a reconnect after a media loss keeps the
     * original start. At step 6 the listener is only marked connected again. Otherwise it shows
     * the in-progress state.
     */
    @Override
    public void onMediaConnected() {
        toneManager.stopTone();
        if (connectTime == null) {
            connectTime = new Date();
        }
        ensureNotification();

        notificationBuilder.setUsesChronometer(true);
        notificationBuilder.setWhen(connectTime.getTime());
        notification = notificationBuilder.build();
        NotificationUtils.showNotification(App.getAppContext(), notification, notificationId);

        if (getCallState() != 6) {
            SessionListener listener = getListener();
            if (listener != null) {
                listener.showInProgress();
            }
        } else if (getCallState() == 6) {
            SessionListener listener = getListener();
            if (listener != null) {
                listener.setConnected(true);
            }
        }

        updateCallStep(5);
        if (keepAliveTimer != null) {
            keepAliveTimer.stop();
        }
    }

    /**
     * With no network, the session tears down and shows a toast without raising the step.
     * Otherwise the step rises to 2 and the service is configured with an empty call session and
     * the ongoing notification. ACCEPT_CALL is then queued until the connection is authenticated.
     */
    @MainThread
    public void acceptCall() {
        ringer.stop();
        updateSpeakerVolume();
        this.callLog.markAccepted(this.args.peerId);
        if (!NetworkUtil.isNetworkConnected()) {
            scheduleTeardown();
            Toast.makeText(App.getAppContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
            return;
        }

        ensureNotification();

        updateCallStep(2);

        if (isBound()) {
            Log.d(TAG, "already bounded");
            CallingService service = getCallingService();
            if (service != null) {
                service.setPeerInfo(args);
                ensureNotification();
                service.startForeground(notificationId, notification);
                service.setForeground(true);
                service.setCallSession(new CallSignaling.CallSession(args.isVideo, args.displayName, null, new ArrayList<>()));
                attachViews(service);
            }
            setPendingState(CallPendingState.ACCEPT_CALL);
        } else {
            SessionCallback acceptCallback = new SessionCallback() {
                @Override
                public void onSessionStarted() {
                    CallingService service = getCallingService();
                    if (service != null) {
                        service.setPeerInfo(args);
                        ensureNotification();
                        service.startForeground(notificationId, notification);
                        service.setForeground(true);
                        service.setCallSession(new CallSignaling.CallSession(args.isVideo, args.displayName, null, new ArrayList<>()));
                        attachViews(service);
                    }
                    setPendingState(CallPendingState.ACCEPT_CALL);
                }

                @Override
                public void onSessionFailed() {

                }
            };
            // When a bind is already pending, the callback is only swapped, so onServiceConnected
            // runs this accept setup instead of the ringing setup.
            if (bindState == BIND_STATE_BOUND) {
                pendingCallback = acceptCallback;
            } else {
                bindToService(acceptCallback);
            }
        }
    }

    /**
     * Unlike abortCall, this also calls rtcClient.endCall. Both close at step 8 and tear down.
     */
    @MainThread
    public void rejectCall() {
        // The notification is cancelled at once, before teardown runs later on the posted
        // runnable.
        NotificationUtils.cancelNotification(App.getAppContext(), notificationId);

        if (this.callLog != null) {
            callLog.markFinished(args.peerId);
        }
        if (this.callLog != null) {
            callLog.save(args, connectTime);
        }

        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(App.getAppContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
        }

        if (rtcClient != null) {
            rtcClient.endCall();
        }
        SessionListener listener = getListener();

        if (listener != null) {
            listener.showStep(0);
        }

        ringer.stop();
        toneManager.stopTone();
        updateCallStep(8);
        scheduleTeardown();
    }

    /**
     * Same closing steps as rejectCall, but it neither cancels the notification here nor ends the
     * WebRTC call. Teardown still cancels the notification and releases the client.
     */
    @MainThread
    public void abortCall() {

        if (this.callLog != null) {
            callLog.markFinished(args.peerId);
        }
        if (this.callLog != null) {
            callLog.save(args, connectTime);
        }

        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(App.getAppContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
        }

        SessionListener listener = getListener();

        if (listener != null) {
            listener.showStep(0);
        }

        ringer.stop();
        toneManager.stopTone();
        updateCallStep(8);
        scheduleTeardown();
    }

    public Date getConnectTime() {
        return connectTime;
    }

    public CallSignaling.PeerInfo getArgs() {
        return args;
    }

    /**
     * Created lazily and released in teardown. A call after teardown creates a new EglBase.
     */
    public EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }

    @Nullable
    public SessionListener getListener() {
        return (listener == null) ? null : listener.get();
    }

    public synchronized int getCallState() {
        return callState;
    }

    /**
     * Posted. It shows and saves the missed call, then rejects it, which tears the session down
     * and removes it from the map.
     */
    public void recordMissedCall() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                NotificationUtils.showMissedCallNotification(App.getAppContext(), args.displayName, args.muted, new Date());
                CallLogger.saveMissedCall(args.peerId, args.displayName, args.muted, new Date());
                rejectCall();
            }
        });
    }

    /**
     * Does nothing at step 7 or 8. The step is raised to 8 before logging, so a repeated call
     * returns early. Tones are left to teardown's delayed stop.
     */
    @MainThread
    public void endUnanswered() {
        if (getCallState() >= 7) {
            return;
        }

        updateCallStep(8);
        if (callLog != null) {
            callLog.markFinished(args.peerId);
        }

        if (callLog != null) {
            callLog.save(args, connectTime);
        }

        SessionListener listener = getListener();

        if (listener != null) {
            listener.showStep(0);
        }

        ringer.stop();
        scheduleTeardown();
    }

    /**
     * bindState is BOUND as soon as a bind is requested, so the binder check excludes binds still
     * in flight.
     */
    public boolean isBound() {
        return bindState == BIND_STATE_BOUND && binder != null;
    }

    public boolean isClosed() {
        return getCallState() >= 7;
    }

    /**
     * True from step 5 upward, which also includes the lost and closed steps 6, 7 and 8.
     */
    public boolean isActive() {
        return getCallState() >= 5;
    }

    /**
     * False when no service is bound. isAudioOn instead defaults to true.
     */
    public boolean isVideoOn() {
        if (isBound()) {
            return binder.getService().isVideoOn();
        }

        return false;
    }

    public boolean isAudioOn() {
        if (isBound()) {
            return binder.getService().isAudioOn();
        }

        return true;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Rejects missing args, an empty displayName or peerId, and any session already at step 7 or
     * later.
     */
    public boolean validateArgs() {
        if (args == null) {
            return false;
        }
        if (StringUtils.isEmpty(args.displayName)) {
            Log.w(TAG, "Incorrect user jid in intent!");
            return false;
        }
        if (StringUtils.isEmpty(args.peerId)) {
            Log.w(TAG, "Incorrect user sid in intent!");
            return false;
        }

        return getCallState() < 7;
    }
}
