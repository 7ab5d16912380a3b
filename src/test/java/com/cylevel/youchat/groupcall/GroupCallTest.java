/*
 * Exercises group calls end to end under Robolectric. Before each test, bob creates a group over
 * REST with the app's user and carol. His phone is a GroupCallSignalingManager on its own XMPP
 * connection, and its listener queues each signal it hears as a sender and extension pair in
 * bobHears. Tests either have bob ring the app and act on the notification's actions, or start a
 * call from the group's picker and have members join through the join endpoint and
 * GroupCallSignalingImpl. await drives the asynchronous steps by idling the main looper and
 * polling a condition; the After hook ends any call left in GroupCallProvider's shared call
 * service.
 */
package com.cylevel.youchat.groupcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.ServerEndpoints;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.conference.MediaState;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.groupcall.data.xmpp.AcceptExtension;
import com.cylevel.youchat.groupcall.data.xmpp.DeleteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallDeclineExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallType;
import com.cylevel.youchat.groupcall.data.xmpp.InviteExtension;
import com.cylevel.youchat.groupcall.data.xmpp.GroupCallProposeExtension;
import com.cylevel.youchat.groupcall.domain.CallParticipant;
import com.cylevel.youchat.groupcall.domain.CallState;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.domain.GroupCallPeer;
import com.cylevel.youchat.groupcall.domain.contracts.CallEventListener;
import com.cylevel.youchat.groupcall.service.GroupCallService;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.groupcall.session.GroupCallSignalingImpl;
import com.cylevel.youchat.groupcall.session.GroupCallSignalingManager;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.AttendeeLeftNotification;
import com.cylevel.youchat.videosignaling.mymrpc.NotificationTypes.AttendeeStateChangedNotification;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Group calls from the start, against this project's servers: the app's user and two other
 * members of a group; the others' phones are plain XMPP clients speaking through the app's own
 * signalling classes, and join the conference through the signalling stand-in as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {

    private TestAccounts.Member me;
    private TestAccounts.Member bob;
    private TestAccounts.Member carol;
    /**
     * Signals are sent into this room, and senders are heard as room/jid, which pollFor matches.
     */
    private String room;
    /**
     * The client through which every test signal as bob is sent.
     */
    private GroupCallSignalingManager bobSignals;
    /**
     * Each entry is {from, extension}; recorder adds entries as bob's connection delivers signals,
     * and pollFor takes them out, so the queue is shared between those callers.
     */
    private final LinkedBlockingQueue<Object[]> bobHears = new LinkedBlockingQueue<>();

    @Before
    public void members() throws Exception {
        // The phone's front camera.
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Robolectric reports no cameras unless one is added, so a front camera is registered at
        // index 0 for the call code to find.
        ShadowCamera.addCameraInfo(0, camera);
        // Granted up front so permission checks pass without a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        me = TestSession.owner();
        bob = TestAccounts.create();
        carol = TestAccounts.create();
        // bob creates the group, naming the app's user and carol by member id; the room field of
        // the reply is the room id.
        room = new JSONObject(rest(bob, "POST", "/v2/user/account/chat/muc", new JSONObject().put("title", "Team")
                .put("participants", new JSONArray(Arrays.asList(me.memberId, carol.memberId))))).getString("room");
        bobSignals = phone(bob, bobHears);
    }

    /** The app's user hangs up what a test leaves going, so the next test starts with no call. */
    @After
    public void hangUp() {
        // Reads the shared service's live call, if any; idling afterwards lets the work posted by
        // hangUp run before the next test.
        GroupCall call = GroupCallProvider.getCallService().getCallLiveData().getValue();
        if (call != null) call.hangUp();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theNotificationAnswersAnIncomingCall() throws Exception {
        // ringFromBob leaves the incoming-call notification posted by the started call service.
        String sid = ringFromBob();

        // The tests rely on the order of the notification's actions: index 1 answers, as this test
        // shows, and index 0 declines; sending the PendingIntent acts as a tap on the button.
        incomingNotification().actions[1].actionIntent.send();
        // Answering starts GroupCallBaseActivity; its intent is awaited on the application's
        // shadow and then set up.
        Robolectric.buildActivity(GroupCallBaseActivity.class, await(() -> shadowOf(app()).getNextStartedActivity())).setup();

        // The accept comes from the app's user in the room, and its session id must be the one bob
        // proposed.
        Object[] accept = await(() -> pollFor(bobHears, AcceptExtension.class, room + "/" + me.jid()));
        assertEquals(sid, ((GroupCallExtension) accept[1]).getSessionId());
        // STREAMING follows the accept asynchronously, so it is awaited rather than asserted.
        await(() -> call().getState() == CallState.STREAMING ? true : null);
    }

    @Test
    public void theNotificationDeclinesAnIncomingCall() throws Exception {
        String sid = ringFromBob();
        // Kept so its state can be checked after the service lets go of its live call.
        GroupCall call = call();

        incomingNotification().actions[0].actionIntent.send();

        Object[] declined = await(() -> pollFor(bobHears, GroupCallDeclineExtension.class, room + "/" + me.jid()));
        assertEquals(sid, ((GroupCallExtension) declined[1]).getSessionId());
        assertEquals(GroupCallDeclineExtension.GroupCallEndReason.DECLINED, ((GroupCallDeclineExtension) declined[1]).getReason());
        // Declining ends things locally at once: state END, no notification under the service's
        // id, and no live call.
        assertEquals(CallState.END, call.getState());
        assertNull(notifications().getNotification(GroupCallService.NOTIFICATION_ID));
        assertNull(GroupCallProvider.getCallService().getCallLiveData().getValue());
        // The group's chat keeps the call as declined (record type 3).
        List<ChatMessage> history = MucProvider.getRepository().loadChats(Collections.singletonList(sid));
        assertEquals(3, ((CallMessage) history.get(0)).getContent().getRoomType());
    }

    @Test
    public void aCallStartedFromTheGroupListsTheMemberWhoJoinsWithTheirMediaState() throws Exception {
        // The result is {session id, join key}, as bob heard them in the propose.
        String[] call = startCallInTheGroup();

        // true joins bob with his microphone muted, the state that the peer list must then show.
        GroupCallSignalingImpl bobMeeting = joinAs(bob, call, true);
        // the answered join leaves no reply queue behind on Bob's signaling client
        assertTrue(((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(bobMeeting, "rpc"), "responseListeners")).isEmpty());

        // Listed with the state Bob joined with (the room's accept may list him first, with none yet).
        await(() -> peer(bob.memberId) != null && peer(bob.memberId).getClient().getMediaState().isMicrophoneMuted() ? true : null);
        // Both the listed peer and the STREAMING state arrive asynchronously, so each is awaited.
        await(() -> call().getState() == CallState.STREAMING ? true : null);
        bobMeeting.connect();
    }

    @Test
    public void mutingShowsOnTheOtherSide() throws Exception {
        String[] call = startCallInTheGroup();
        // false: bob joins unmuted.
        GroupCallSignalingImpl bobMeeting = joinAs(bob, call, false);
        final LinkedBlockingQueue<AttendeeStateChangedNotification> bobSees = new LinkedBlockingQueue<>();
        // The subscription comes before the click so the state change is not missed; the queue
        // lets the test thread poll it.
        bobMeeting.subscribe(AttendeeStateChangedNotification.methodName(), packet -> bobSees.add((AttendeeStateChangedNotification) packet));
        // Once bob is listed with a media state, the app's side is in the meeting before it mutes.
        await(() -> peer(bob.memberId));

        callScreen.findViewById(R.id.mute_button).performClick();

        // await polls the head of the queue until a notification arrives; its name is the member
        // id of whoever changed state.
        AttendeeStateChangedNotification state = await(bobSees::poll);
        assertEquals(me.memberId, state.getName());
        assertTrue(state.getMediaState().isMicrophoneMuted());
        bobMeeting.connect();
    }

    @Test
    public void aDeclineAndTheLastMemberLeavingEndTheCall() throws Exception {
        String[] call = startCallInTheGroup();
        GroupCallSignalingImpl bobMeeting = joinAs(bob, call, false);
        await(() -> peer(bob.memberId));
        // Held so its state can be read after the service clears its live call.
        GroupCall groupCall = call();

        // carol declines from a fresh phone of her own, sending the session id with herself as the
        // one declining.
        phone(carol, new LinkedBlockingQueue<>()).send(room, new GroupCallDeclineExtension(call[0],
                Collections.singletonList(carol.jid()), GroupCallDeclineExtension.GroupCallEndReason.DECLINED));
        // The condition is inverted because await needs a non-null value: it gives true only once
        // carol is no longer a participant.
        await(() -> groupCall.getParticipants().contains(carol.memberId) ? null : true);
        // A single decline does not end the call while bob is still in it.
        assertEquals(CallState.STREAMING, groupCall.getState());

        // bob leaving the meeting leaves the app's user alone, which leads to the decline with
        // reason EMPTY checked below.
        bobMeeting.disconnect();

        Object[] ended = await(() -> pollFor(bobHears, GroupCallDeclineExtension.class, room + "/" + me.jid()));
        assertEquals(call[0], ((GroupCallExtension) ended[1]).getSessionId());
        assertEquals(GroupCallDeclineExtension.GroupCallEndReason.EMPTY, ((GroupCallDeclineExtension) ended[1]).getReason());
        assertEquals(CallState.END, groupCall.getState());
        // The live call is cleared after the END state, so it is awaited.
        await(() -> GroupCallProvider.getCallService().getCallLiveData().getValue() == null ? true : null);
        // The group's chat keeps the call as one that took place (record type 5).
        List<ChatMessage> history = MucProvider.getRepository().loadChats(Collections.singletonList(call[0]));
        assertEquals(5, ((CallMessage) history.get(0)).getContent().getRoomType());
        bobMeeting.connect();
    }

    @Test
    public void hangingUpLeavesTheMeetingAndClosesTheCallScreen() throws Exception {
        String[] call = startCallInTheGroup();
        GroupCallSignalingImpl bobMeeting = joinAs(bob, call, false);
        final LinkedBlockingQueue<AttendeeLeftNotification> bobSees = new LinkedBlockingQueue<>();
        // Subscribed before the hang-up so the attendee-left notification is queued for the test.
        bobMeeting.subscribe(AttendeeLeftNotification.methodName(), packet -> bobSees.add((AttendeeLeftNotification) packet));
        await(() -> peer(bob.memberId));

        // Hanging up both leaves the meeting and ends the call in the room with reason EMPTY, as
        // asserted below.
        callScreen.findViewById(R.id.call_disconnect_button).performClick();

        assertEquals(me.memberId, await(bobSees::poll).getName());
        Object[] ended = await(() -> pollFor(bobHears, GroupCallDeclineExtension.class, room + "/" + me.jid()));
        assertEquals(GroupCallDeclineExtension.GroupCallEndReason.EMPTY, ((GroupCallDeclineExtension) ended[1]).getReason());
        // The activity finishes asynchronously after the hang-up.
        await(() -> callScreen.isFinishing() ? true : null);
        bobMeeting.connect();
    }

    @Test
    public void aMemberAddedDuringTheCallIsInvitedInTheRoom() throws Exception {
        String[] call = startCallInTheGroup();
        GroupCallSignalingImpl bobMeeting = joinAs(bob, call, false);
        await(() -> peer(bob.memberId));
        // dave joins the group through bob's invite after the call started, so he is not in the
        // propose.
        TestAccounts.Member dave = TestAccounts.create();
        rest(bob, "POST", "/v2/user/account/chat/muc/invite", new JSONObject().put("room", room)
                .put("participants", new JSONArray(Collections.singletonList(dave.memberId))));
        LinkedBlockingQueue<Object[]> daveHears = new LinkedBlockingQueue<>();
        // dave's phone only records what he hears, so its manager is not kept.
        phone(dave, daveHears);

        // The picker's back arrow closes it and leaves the call screen.
        callScreen.findViewById(R.id.group_call_add_participant_button).performClick();
        // Fragment transactions run on the main looper, so it is idled before the fragment manager
        // is queried.
        ShadowLooper.idleMainLooper();
        assertNotNull(callScreen.getSupportFragmentManager().findFragmentByTag("GroupCallUserPickerFragment"));
        // android.R.id.home is the action bar's up arrow.
        shadowOf(callScreen).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertNull(callScreen.getSupportFragmentManager().findFragmentByTag("GroupCallUserPickerFragment"));

        // Dave, the one not in the call, picked and added.
        callScreen.findViewById(R.id.group_call_add_participant_button).performClick();
        ShadowLooper.idleMainLooper();
        View picker = callScreen.getSupportFragmentManager().findFragmentByTag("GroupCallUserPickerFragment").getView();
        RecyclerView members = picker.findViewById(R.id.affiliations_recyclerView);
        // Three rows now, one more than at call start, because dave has been added to the group.
        await(() -> members.getAdapter().getItemCount() == 3 ? true : null);
        for (int i = 0; i < 3; i++) {
            View row = members.findViewHolderForAdapterPosition(i).itemView;
            // Rows for members already in the call are disabled, so clicking only enabled rows
            // picks dave alone.
            if (row.isEnabled()) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        picker.findViewById(R.id.call_fab).performClick();

        // dave hears the invite from the app's user in the room; its presenters map is keyed by
        // jid.
        InviteExtension invite = (InviteExtension) await(() -> pollFor(daveHears, InviteExtension.class, room + "/" + me.jid()))[1];
        assertEquals(call[0], invite.getSessionId());
        assertEquals(Boolean.TRUE, invite.getPresenters().get(dave.jid()));
        // The map holds members already in the call as well as the one newly invited, with
        // different values.
        assertEquals(Boolean.FALSE, invite.getPresenters().get(bob.jid()));
        bobMeeting.connect();
    }

    // The app's user calls the group: the group chat's call picker (opened as the chat screen opens
    // it), both other members picked, the call button.

    private GroupCallBaseActivity callScreen;

    /** Starts the call from the group's call picker; gives its session id and join key, as Bob hears them. */
    private String[] startCallInTheGroup() throws Exception {
        Intent pick = new Intent(app(), GroupCallBaseActivity.class);
        pick.putExtra("MUC_ID", room);
        // The extras are the room id under MUC_ID and the name of the picker action under action.
        pick.putExtra("action", GroupCallAction.PICK_USERS.name());
        GroupCallBaseActivity picker = Robolectric.buildActivity(GroupCallBaseActivity.class, pick).setup().get();
        RecyclerView members = picker.findViewById(R.id.affiliations_recyclerView);
        // Two rows, one for each other member of the group.
        await(() -> members.getAdapter().getItemCount() == 2 ? true : null);
        for (int i = 0; i < 2; i++) {
            members.findViewHolderForAdapterPosition(i).itemView.performClick();
            // Idling after each click lets the selection's UI update run before the next row is
            // touched.
            ShadowLooper.idleMainLooper();
        }
        picker.findViewById(R.id.call_fab).performClick();
        // The call button starts the call screen; Robolectric only records that start, so the
        // activity is built from the recorded intent.
        callScreen = Robolectric.buildActivity(GroupCallBaseActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // The start of GroupCallService is found among the recorded services and then run by hand.
        runService(await(GroupCallTest::nextCallStart));

        GroupCallProposeExtension propose = (GroupCallProposeExtension) await(() -> pollFor(bobHears, GroupCallProposeExtension.class, room + "/" + me.jid()))[1];
        // The propose lists all three jids, including the caller's; a set comparison ignores their
        // order.
        assertEquals(new HashSet<>(Arrays.asList(me.jid(), bob.jid(), carol.jid())), new HashSet<>(propose.getParticipants()));
        return new String[] {propose.getSessionId(), propose.getJoinKey()};
    }

    /** The member joins the conference through the stand-in (as the app itself joins) and says so in the room. */
    private GroupCallSignalingImpl joinAs(TestAccounts.Member member, String[] call, boolean microphoneMuted) throws Exception {
        // Gets the member's conference token from REST, passing the join key and the member id as
        // the name.
        String token = new JSONObject(rest(member, "GET", "/v2/user/account/chat/mym?jk=" + call[1] + "&name=" + member.memberId, null))
                .getJSONObject("data").getString("token");
        // That token is posted as the raw body to the join-intent endpoint, and the reply body is
        // the join token that createRequest takes.
        HttpURLConnection register = (HttpURLConnection) new URL(ServerEndpoints.registerJoinIntentUrl).openConnection();
        register.setRequestMethod("POST");
        register.setDoOutput(true);
        try (OutputStream out = register.getOutputStream()) {
            out.write(token.getBytes(StandardCharsets.UTF_8));
        }
        String joinToken = read(register.getInputStream());
        GroupCallSignalingImpl meeting = new GroupCallSignalingImpl();
        // Microphone present and allowed, muted as asked; camera present and allowed but muted.
        assertNotNull(meeting.createRequest(joinToken, new MediaState.Builder().microphoneFound(true).microphoneAccepted(true)
                .microphoneMuted(microphoneMuted).cameraFound(true).cameraAccessAccepted(true).cameraMuted(true).build()));
        bobSignals.send(room, new AcceptExtension(call[0], Collections.singletonList(member.jid())));
        return meeting;
    }

    /**
     * Matches a peer by its room id and counts it only once its client has a media state, so an
     * entry listed by the accept before any state is skipped; null keeps await polling.
     */
    private static GroupCallPeer peer(String name) {
        List<GroupCallPeer> peers = call().getPeersLiveData().getValue();
        if (peers == null) return null;
        // Iteration holds the list's monitor, so any writer that synchronizes on the same list
        // cannot change it mid-loop.
        synchronized (peers) {
            for (GroupCallPeer peer : peers) {
                if (peer.getRoomId().equals(name) && peer.getClient().getMediaState() != null) return peer;
            }
        }
        return null;
    }

    // Bob calls the group: a propose signal in the room, with a conference made for the three.

    private String ringFromBob() throws Exception {
        // bob picks the session id himself; the join key comes from the REST call that creates the
        // conference.
        String sid = UUID.randomUUID().toString();
        String joinKey = new JSONObject(rest(bob, "POST", "/v2/user/account/chat/mym",
                new JSONObject().put("participants", new JSONArray(Arrays.asList(me.memberId, carol.memberId)))))
                .getJSONObject("data").getString("jk");
        // The propose names all three jids and marks the call as audio.
        bobSignals.send(room, new GroupCallProposeExtension(sid, joinKey, Arrays.asList(me.jid(), bob.jid(), carol.jid()), GroupCallType.AUDIO));
        // The start of the call service that the propose leads to is run by hand here.
        runService(await(GroupCallTest::nextCallStart));
        return sid;
    }

    private static Notification incomingNotification() {
        Notification incoming = notifications().getNotification(GroupCallService.NOTIFICATION_ID);
        assertNotNull(incoming);
        return incoming;
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static GroupCall call() {
        return GroupCallProvider.getCallService().getCall();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next start of the call service (binding to it is listed too, without extras). */
    private static Intent nextCallStart() {
        // getNextStartedService pops recorded starts one at a time; starts of other services and
        // the bind entry without extras are consumed and skipped, and null means no start yet, so
        // await keeps polling.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (GroupCallService.class.getName().equals(intent.getComponent().getClassName()) && intent.getExtras() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Does what the system does with a started service: runs it and lists it as running. */
    private static void runService(Intent intent) {
        // Create, then one start command with flags 0 and start id 1.
        Robolectric.buildService(GroupCallService.class, intent).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = intent.getComponent();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // Idling lets the work that the start posted run before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    /** The member's phone: a plain XMPP client with the app's signalling classes, noting the signals it hears. */
    private GroupCallSignalingManager phone(TestAccounts.Member member, LinkedBlockingQueue<Object[]> heard) throws Exception {
        // Each call opens a new XMPP connection for the member.
        GroupCallSignalingManager signals = new GroupCallSignalingManager(TestAccounts.connect(member));
        signals.setRepository(recorder(heard));
        return signals;
    }

    /**
     * Only the five callbacks that take a sender and an extension record anything; tests choose by
     * extension class and sender in pollFor, not by which callback fired.
     */
    private static CallEventListener recorder(final LinkedBlockingQueue<Object[]> heard) {
        return new CallEventListener() {
            public void onCallInitiated(CallParticipant p, String s) { }
            public void onCallStarted(CallParticipant p, String r, HashMap<String, Boolean> m, GroupCallType t) { }
            public void onGroupCallInvite(CallParticipant p, String r, List<String> l, GroupCallType t) { }
            public void onParticipantsInvited(CallParticipant p, List<String> l) { }
            public void onCallEnded(CallParticipant p, List<String> l, GroupCallDeclineExtension.GroupCallEndReason r) { }
            public void onCallDeclined(String from, GroupCallDeclineExtension s, boolean g) { heard.add(new Object[] {from, s}); }
            public void onStateUpdate(String from, AcceptExtension s, boolean g) { heard.add(new Object[] {from, s}); }
            public void onJoinUpdate(String from, DeleteExtension s, boolean g) { heard.add(new Object[] {from, s}); }
            public void onRoomMessage(String from, InviteExtension s, boolean g) { heard.add(new Object[] {from, s}); }
            public void onPeerMessage(String from, GroupCallProposeExtension s, boolean g) { heard.add(new Object[] {from, s}); }
        };
    }

    /** The first signal of the kind that the member has heard from the sender. */
    private static Object[] pollFor(LinkedBlockingQueue<Object[]> heard, Class<?> kind, String from) {
        // The queue's iterator is weakly consistent, so signals added during the loop may or may
        // not be seen; a match is removed so a later poll of the same kind gets the next one, and
        // signals that do not match stay queued.
        for (Object[] item : heard) {
            if (kind.isInstance(item[1]) && from.equals(item[0])) {
                heard.remove(item);
                return item;
            }
        }
        return null;
    }

    /** Runs the main looper until the value shows up (20 s at most). */
    private static <T> T await(Callable<T> value) throws Exception {
        // The deadline is checked after each attempt, so there is always at least one try; a value
        // that appears at 19.99 s is still returned.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets queued main-thread work run before the value is read.
            ShadowLooper.idleMainLooper();
            T result = value.call();
            if (result != null) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing came in 20 s");
            Thread.sleep(50);
        }
    }

    private static String rest(TestAccounts.Member member, String method, String path, JSONObject body) throws Exception {
        // Every call logs in again: the member id and access token are form-posted to the auth
        // endpoint, and its token field becomes the bearer token.
        String token = new JSONObject(exchange("POST", "/v2/api/account/auth", "application/x-www-form-urlencoded",
                "memberId=" + member.memberId + "&accessToken=" + member.accessToken, null)).getString("token");
        // A null body sends no request body, as for the GET in joinAs.
        return exchange(method, path, "application/json", body == null ? null : body.toString(), token);
    }

    private static String exchange(String method, String path, String type, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.messenger.example" + path).openConnection();
        connection.setRequestMethod(method);
        // The auth exchange passes a null token and so sends no Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so the thrown message carries
        // the server's reply along with the path and status.
        String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        if (status >= 400) throw new IllegalStateException(path + ": " + status + " " + text);
        return text;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The bytes are collected first and decoded as UTF-8 at the end, so multi-byte characters
        // split across reads stay intact.
        for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        return text.toString("UTF-8");
    }
}
