/*
 * Drives the app's 1:1 calls end to end. The app's own screens, notifications and calling service
 * act on one side, while a CallPeer on a newly created member's account proposes, accepts,
 * declines or ends on the other, over XMPP signalling and a WebRTC media link. setUp logs the app
 * in, creates that member and routes the app's bindService to the service instance built here. The
 * tests check the outcome through CallSession lookups, the stanzas the peer receives, the screens
 * and notifications, and the stored call history. tearDown aborts any session a test left open.
 */
package com.cylevel.youchat.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.xmpp.calls.extension.message.ProposeExtension;
import com.cylevel.youchat.call.history.CallRecord;
import com.cylevel.youchat.call.history.CallRepository;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.calls.service.CallingService;
import com.cylevel.youchat.calls.ui.call.CallActivity;
import com.cylevel.youchat.calls.ui.history.details.CallDetailsActivity;
import com.cylevel.youchat.calls.util.NotificationUtils;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.PrivateChatActivity;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.webrtc.PeerConnection;

/**
 * 1:1 calls between the app, logged in on this project's ejabberd, and another member's client
 * that runs the same call signalling (CallPeer).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Application app;
    private CallingService service;
    private CallPeer peer;
    private String peerJid;
    /**
     * Every session started through call() or ring(), recorded so that tearDown can abort those
     * still running.
     */
    private final List<String> sessionIds = new ArrayList<>();
    /** The screen next() opened last. */
    private ActivityController<?> opened;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        TestSession.owner();
        // Calls go over the app's XMPP connection, so nothing may start until it is authenticated.
        TestSession.waitFor("the app's login", () -> connection().isAuthenticated());
        TestAccounts.Member other = TestAccounts.create();
        peer = new CallPeer(other);
        peerJid = other.jid();
        // The system's part of a bound service: the binding hands on the service's binder.
        service = Robolectric.buildService(CallingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallingService.class),
                service.onBind(new Intent(app, CallingService.class)));
    }

    @After
    public void tearDown() {
        // A failed test leaves its call open, which would make the next call look busy.
        for (String sessionId : sessionIds) {
            // getSession returns null for calls already over, which need nothing more.
            CallSession session = CallSession.getSession(sessionId);
            if (session != null) {
                session.abortCall();
            }
        }
        // Runs the main-looper work the aborts posted before the peer disconnects.
        ShadowLooper.idleMainLooper();
        peer.close();
    }

    /**
     * The app's connection, looked up by the user name and access token the app stored at login.
     */
    private static XMPPTCPConnection connection() {
        AppPreferences preferences = AppPreferences.getInstance();
        return XmppConnectionHolder.getManager(preferences.getUserName(), preferences.getAccessToken()).getConnection();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * A finished call's session is no longer found by CallSession.getSession, which then returns
     * null.
     */
    private static void waitForEnd(String sessionId) throws Exception {
        TestSession.waitFor("the end of the call", () -> CallSession.getSession(sessionId) == null);
    }

    /**
     * Skips queued activity starts until one for the given screen class, then builds that screen
     * with the started intent and runs it up to resumed. It expects such a start to be queued, and
     * it keeps the controller in opened so that a test can tear the screen down.
     */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent started;
        do {
            started = shadowOf(from).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(screen.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        opened = controller;
        return controller.get();
    }

    /**
     * Calls the member from the call button of the member's profile; the call screen opens.
     */
    private CallActivity call(String jid, boolean video) {
        Intent intent = new Intent(app, ProfileViewActivity.class).putExtra("extra.username", jid);
        ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, intent).setup().get();
        // The menu item picks audio or video; the profile then starts the call screen, whose
        // intent carries the new session id.
        shadowOf(profile).clickMenuItem(video ? R.id.action_start_video_call : R.id.action_start_audio_call);
        CallActivity screen = next(profile, CallActivity.class);
        sessionIds.add(screen.getIntent().getStringExtra("com.cylevel.youchat.calls.SID"));
        return screen;
    }

    /**
     * Walks the view tree depth first and joins the text of each visible TextView, one per line;
     * visibility is checked only on the TextView itself.
     */
    private static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * The other member calls the app, which rings with the incoming call notification.
     */
    private CallSession ring(String sessionId) throws Exception {
        // Recorded before proposing, so that tearDown can abort the session even if the ringing
        // never comes.
        sessionIds.add(sessionId);
        peer.propose(connection().getUser(), sessionId, false);
        // Ringing means the session exists, is bound to the service, and the service has posted a
        // foreground notification.
        TestSession.waitFor("the ringing", () -> CallSession.getSession(sessionId) != null
                && CallSession.getSession(sessionId).isBound() && shadowOf(service).getLastForegroundNotification() != null);
        return CallSession.getSession(sessionId);
    }

    private static List<CallRecord> history() throws Exception {
        // The repository answers through callbacks, so the list fills only when they run on the
        // main looper.
        final List<CallRecord> records = new ArrayList<>();
        CallRepository.create(new CallRepository.RepositoryCallback() {
            @Override
            public void onReady(CallRepository repository) {
                repository.loadAll(new CallRepository.ListCallback() {
                    @Override
                    public void onLoaded(List<CallRecord> loaded) {
                        records.addAll(loaded);
                    }
                });
            }
        });
        // Runs what is queued, then advances the main looper one more second so delayed callbacks
        // run too; records not loaded by then are left out.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return records;
    }

    private static CallRecord record(String sessionId) throws Exception {
        // Returns the first record with that session id, or null when none is stored.
        for (CallRecord record : history()) {
            if (record.getSid().equals(sessionId)) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void outgoingCallIsAcceptedConnectsAndEnds() throws Exception {
        CallActivity screen = call(peerJid, false);
        // Threads alive before the call, so that threads the call starts can be told apart at the
        // end.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        String sessionId = screen.getIntent().getStringExtra("com.cylevel.youchat.calls.SID");
        CallSession session = CallSession.getSession(sessionId);

        // The peer's proposal must carry the same session id that the call screen received.
        assertEquals(sessionId, ProposeExtension.from(peer.nextProposal()).getSessionId());
        peer.accept();
        TestSession.waitFor("the media connection", session::isActive);
        // Both sides must see the media link: the app's session is active and the peer's ICE state
        // reaches CONNECTED.
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, peer.connected());

        View end = screen.findViewById(R.id.button_call_end);
        assertTrue(end.isShown());
        end.performClick();
        waitForEnd(sessionId);
        // The app's hang-up must reach the peer as an end message.
        assertNotNull(peer.ends.poll(10, TimeUnit.SECONDS));
        // The screen shows the end for a moment, then closes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        CallRecord record = record(sessionId);
        // The record type this case expects, plus a stored duration because media was connected.
        assertEquals(1, record.getType());
        assertTrue(record.hasDuration());
        // Once the screen is destroyed, no timer thread the call started is left waiting.
        opened.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each thread that is new since the call and has a ScheduledThreadPoolExecutor in its
            // stack gets two seconds to finish and must then be gone.
            if (!running.contains(thread) && Arrays.toString(thread.getStackTrace()).contains("ScheduledThreadPoolExecutor")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void ongoingCallNotificationHangsUp() throws Exception {
        CallActivity screen = call(peerJid, false);
        String sessionId = screen.getIntent().getStringExtra("com.cylevel.youchat.calls.SID");
        CallSession session = CallSession.getSession(sessionId);
        peer.nextProposal();
        peer.accept();
        TestSession.waitFor("the media connection", session::isActive);

        // The ongoing-call notification is posted under the session id's hash code, and its first
        // action hangs up.
        notifications().getNotification(sessionId.hashCode()).actions[0].actionIntent.send();
        waitForEnd(sessionId);
        assertNotNull(peer.ends.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void callDeclinedByThePartnerEndsAsDeclined() throws Exception {
        CallActivity screen = call(peerJid, true);
        String sessionId = screen.getIntent().getStringExtra("com.cylevel.youchat.calls.SID");

        // call(peerJid, true) starts a video call, so the proposal must be marked video.
        assertTrue(ProposeExtension.from(peer.nextProposal()).isVideo());
        // The peer ends the call before accepting it, which the app must show and record as
        // declined.
        peer.end();
        waitForEnd(sessionId);

        // The declined status text must appear among the screen's visible texts.
        assertTrue(shownText(screen.getWindow().getDecorView()).contains(app.getString(R.string.call_declined)));
        assertEquals(4, record(sessionId).getType());
    }

    /** A call that ended shows a status; a later one takes its place on the screen. */
    @Test
    public void aLaterStatusReplacesTheShownOne() {
        // The call screen's binding and view model are built directly, with no call or activity,
        // through an inflater themed with the app's no-action-bar style.
        com.cylevel.youchat.binding.CallFragmentBinding screen = com.cylevel.youchat.binding.CallFragmentBinding
                .inflate(android.view.LayoutInflater.from(new android.view.ContextThemeWrapper(app, R.style.AppTheme_NoActionBar)), null, false);
        com.cylevel.youchat.calls.ui.controls.CallViewModel model = new com.cylevel.youchat.calls.ui.controls.CallViewModel(
                false, new com.cylevel.youchat.call.CallSignaling.PeerInfo("Ann", peerJid, false, false), false);
        screen.setViewModel(model);
        model.setConnectionStatus(R.string.call_declined);
        // Each executePendingBindings pushes the model's current status to the views, so the
        // second status must overwrite the first on screen.
        screen.executePendingBindings();
        model.setConnectionStatus(R.string.call_failed);
        screen.executePendingBindings();
        assertEquals(app.getString(R.string.call_failed), screen.stateText.getText().toString());
    }

    @Test
    public void incomingCallNotAnsweredIsMissed() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        ring(sessionId);

        // The peer withdraws its proposal while the app still rings, so the app records a missed
        // call from that member.
        peer.end();
        waitForEnd(sessionId);

        CallRecord record = record(sessionId);
        assertEquals(2, record.getType());
        assertEquals(peerJid, record.getPartner());
    }

    @Test
    public void notificationActionsAnswerAndEndTheCall() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        CallSession session = ring(sessionId);
        // The ringing notification, taken before any action; its second action answers and its
        // first ends the call.
        Notification incoming = shadowOf(service).getLastForegroundNotification();

        // answer: the main screen opens the call screen, which accepts the call
        incoming.actions[1].actionIntent.send();
        // The answer action goes through the main screen, which forwards to CallActivity; next()
        // skips ahead to that start.
        ShadowLooper.idleMainLooper();
        Intent main = shadowOf(app).getNextStartedActivity();
        next(Robolectric.buildActivity(MainChatActivity.class, main).setup().get(), CallActivity.class);
        assertNotNull(peer.accepts.poll(10, TimeUnit.SECONDS));
        // The app answered as the callee, so the peer, as the caller, now sends the offer.
        peer.offer();
        TestSession.waitFor("the media connection", session::isActive);
        peer.end();
        waitForEnd(sessionId);
        assertEquals(0, record(sessionId).getType());

        // end: the call is rejected and the caller told
        String second = UUID.randomUUID().toString();
        ring(second);
        // The first action of the ringing notification rejects the call; the peer must receive an
        // end, and the record takes the type this case expects.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        waitForEnd(second);
        assertNotNull(peer.ends.poll(10, TimeUnit.SECONDS));
        assertEquals(3, record(second).getType());
    }

    @Test
    public void missedCallsSendMessageOpensTheChat() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        ring(sessionId);
        peer.end();
        waitForEnd(sessionId);
        // The missed-call notification can be posted after the session is gone, so the test polls
        // for it.
        TestSession.waitFor("the missed call notification",
                () -> notifications().getNotification(NotificationUtils.missedCallNotificationId) != null);

        // send message, to a caller with no chat before
        notifications().getNotification(NotificationUtils.missedCallNotificationId).actions[1].actionIntent.send();
        // The action goes through the main screen, which must forward to the private chat with the
        // caller.
        ShadowLooper.idleMainLooper();
        Intent main = shadowOf(app).getNextStartedActivity();
        PrivateChatActivity chat = next(Robolectric.buildActivity(MainChatActivity.class, main).setup().get(), PrivateChatActivity.class);
        assertEquals(peerJid, chat.getIntent().getStringExtra("extra.open_chat.username"));
    }

    @Test
    public void callHistoryListsTheCallsAndOpensTheirDetails() throws Exception {
        String sessionId = UUID.randomUUID().toString();
        // A proposal stamped a minute in the past and never ended or answered; the test waits
        // until it shows up as a stored record.
        peer.proposedWhileAway(connection().getUser(), sessionId, new Date(System.currentTimeMillis() - 60000));
        TestSession.waitFor("the missed call", () -> record(sessionId) != null);

        // the calls page of the main screen
        AppPreferences.getInstance().setPendingUserInfo(false);
        // Page 1 of the main screen, opened with no user.
        MainChatActivity main = Robolectric.buildActivity(MainChatActivity.class,
                MainChatActivity.createIntentForPageAndUser(app, 1, null)).setup().get();
        // The list is searched for the JID's local part, for example ann for ann@host.
        String name = peerJid.substring(0, peerJid.indexOf('@'));
        View page = main.getWindow().getDecorView();
        // Each check first gives the main looper 100 ms, so the list can load and bind its rows.
        TestSession.waitFor("the call in the list", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return row(page, name) != null;
        });
        row(page, name).performClick();
        ShadowLooper.idleMainLooper();

        CallDetailsActivity details = next(main, CallDetailsActivity.class);
        assertEquals(peerJid, details.getIntent().getStringExtra("extra.username"));
        // The details load on their own, so the test waits until the missed audio call text shows.
        TestSession.waitFor("the call's details",
                () -> shownText(details.getWindow().getDecorView()).contains(app.getString(R.string.call_missed_audio_call)));
    }

    /** The row of a list that shows the name. */
    private static View row(View view, String name) {
        // A row is a direct child of a RecyclerView whose visible text contains the name. The
        // search is depth first and returns the first match, or null.
        if (view.getParent() instanceof RecyclerView && shownText(view).contains(name)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), name);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
