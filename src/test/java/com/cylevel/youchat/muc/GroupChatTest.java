/*
 * Runs the group-chat screens under Robolectric with the app logged in through TestSession, while
 * each other member is a separate Smack connection made by otherPhone and joined to the room with
 * join, whose listener collects what that member hears. Groups come from the new-group screen,
 * from groupWith through the app's repository, or from the api helper acting as another owner over
 * REST. Results are read back three ways: from the other phone's collected messages, from the
 * app's views through row and shows, and from the XMPP server through affiliations. Asynchronous
 * steps are awaited with TestSession.waitFor conditions, not fixed delays.
 */
package com.cylevel.youchat.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.ChatTest;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.constants.extension.payload.MediaPayload;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.audioplayer.AudioPlaybackService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.muc.muccreate.MucCreateActivity;
import com.cylevel.youchat.muc.view.ScanMucQRActivity;
import com.cylevel.youchat.util.CryptUtil;
import com.cylevel.youchat.view.ChatSendButton;
import com.cylevel.youchat.view.imageseditor.ImagesEditorActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sangcomz.fishbun.define.Define;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.util.XmppStringUtils;
import org.ocpsoft.prettytime.PrettyTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Group chats against this project's servers: the app is logged in as one member, other members
 * are plain XMPP clients standing for their phones.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * The group chat screen's audio player binds the app's playback service, which Robolectric's
     * media browser can't reach: the player is left unbound, as when the service can't be reached.
     */
    @Before
    public void leavePlaybackServiceUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so the unbindable declaration is made
        // again before every test.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
    }

    @Test
    public void createsAGroupWithAnotherMember() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        XMPPTCPConnection friendPhone = otherPhone(friend);
        // A copy-on-write list, because the asynchronous listener adds from Smack's thread while
        // the test thread reads and waits on it.
        final List<String> invitedTo = new CopyOnWriteArrayList<>();
        friendPhone.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // Keeps the invitation element as XML text, so the assertion below can look for
                // the room JID inside it.
                invitedTo.add(packet.getExtension("x", "jabber:x:conference").toXML().toString());
            }
        }, new StanzaExtensionFilter("x", "jabber:x:conference"));

        Activity activity = Robolectric.buildActivity(MucCreateActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        ((EditText) activity.findViewById(R.id.muc_create_name)).setText("Weekend");
        activity.findViewById(R.id.muc_create_add_members).performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(friend.jid());
        // Answers the member picker that the add-members click started, as if the friend's JID had
        // been picked.
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("EXTRA_SELECTED", picked));
        activity.findViewById(R.id.muc_create_button).performClick();
        // Creation is asynchronous, so the result is read only once the screen has finished.
        TestSession.waitFor("the screen closed", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        String room = screen.getResultIntent().getStringExtra("INTENT_RESULT_CREATE_MUC_ID") + "@conference.youchat";
        TestSession.waitFor("the invitation", () -> !invitedTo.isEmpty());
        assertTrue(invitedTo.get(0).contains(room));
        // Asked through the friend's connection; the group's creator, the app's member, must be
        // the first owner listed.
        List<Affiliate> owners = MultiUserChatManager.getInstanceFor(friendPhone).getMultiUserChat(room).getOwners();
        assertEquals(self.jid(), owners.get(0).getJid());
        friendPhone.disconnect();
    }

    @Test
    public void aCreatedGroupShowsInTheChatListUnderItsTitleAndATapOpensIt() throws Exception {
        TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        // A random suffix makes the title unique, so the row lookup by text finds only this test's
        // group among earlier ones in the list.
        String title = "Trip " + UUID.randomUUID().toString().substring(0, 8);
        Activity create = Robolectric.buildActivity(MucCreateActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.muc_create_name)).setText(title);
        create.findViewById(R.id.muc_create_add_members).performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(friend.jid());
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("EXTRA_SELECTED", picked));
        create.findViewById(R.id.muc_create_button).performClick();
        TestSession.waitFor("the group created", create::isFinishing);
        String room = shadowOf(create).getResultIntent().getStringExtra("INTENT_RESULT_CREATE_MUC_ID") + "@conference.youchat";

        XMPPTCPConnection friendPhone = otherPhone(friend);
        // The friend joins so it can reply; what it hears is not checked here, hence the throwaway
        // list.
        MultiUserChat friendChat = join(friendPhone, friend, room, new CopyOnWriteArrayList<Message>());
        Activity chats = Robolectric.buildActivity(MainChatActivity.class).setup().get();
        TestSession.waitFor("the group's row", () -> row(chats, title) != null);

        // the group opened, written in and closed keeps its row and title, which dates its last message
        talkAndClose(room, friendChat, "Who drives?", "I do");
        TestSession.waitFor("the group's row once closed", () -> row(chats, title) != null);
        // Taken just before the last message is sent; while the wait stays short, PrettyTime
        // renders both moments alike, so the row's date text can be compared with it.
        Date said = new Date();
        friendChat.sendMessage(groupText(room, "At nine"));
        // The row is looked up afresh each time because the list may rebind its rows; it can be
        // null while the list updates, hence the null check first.
        TestSession.waitFor("the last message in the group's row", () -> row(chats, title) != null && shows(row(chats, title), "At nine"));
        View row = row(chats, title);
        assertEquals(new PrettyTime().format(said),
                ((TextView) row.findViewById(R.id.last_message_date_text)).getText().toString());
        // The other phone is no longer needed once the row is checked; the tap below only starts a
        // screen.
        friendPhone.disconnect();

        row.performClick();
        // The tap starts MucActivity for the room, with its full JID passed in extra.open_chat.id.
        Intent opened = shadowOf(chats).getNextStartedActivity();
        assertEquals(MucActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(room, opened.getStringExtra("extra.open_chat.id"));
    }

    @Test
    public void aMessageReachesAnotherMemberAndTheReplyComesBack() throws Exception {
        TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        // The group is made through the repository before the friend's phone connects; it holds
        // only the app's member and the friend.
        String room = groupWith(friend);
        XMPPTCPConnection friendPhone = otherPhone(friend);
        final List<Message> heard = new CopyOnWriteArrayList<>();
        // The friend joins before the app sends, so the message arrives live into heard.
        MultiUserChat friendChat = join(friendPhone, friend, room, heard);

        Activity activity = Robolectric.buildActivity(MucActivity.class,
                MucActivity.newIntent(RuntimeEnvironment.getApplication(), room)).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText("Dinner at eight?");
        activity.findViewById(R.id.sendButton).performClick();
        // Matches the exact body text of any message heard, so other traffic in the room does not
        // end the wait.
        TestSession.waitFor("the message at the other member", () -> saidInRoom(heard, "Dinner at eight?"));

        // The reply comes from the friend's phone, and the open screen must show it without being
        // reopened.
        friendChat.sendMessage(groupText(room, "Yes, at Anna's"));
        TestSession.waitFor("the reply on the screen", () -> shows(activity.getWindow().getDecorView(), "Yes, at Anna's"));
        friendPhone.disconnect();
    }

    @Test
    public void aPhotoPickedInTheGroupReachesTheOtherMember() throws Exception {
        TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        // A second created member makes a group of three, but only the friend's phone joins.
        String room = groupWith(friend, TestAccounts.create());
        XMPPTCPConnection friendPhone = otherPhone(friend);
        final List<Message> heard = new CopyOnWriteArrayList<>();
        join(friendPhone, friend, room, heard);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "group.jpg");
        // A 64 by 48 ARGB bitmap compressed to JPEG at quality 90 gives the file whose exact bytes
        // the download is later compared with.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        final Activity chat = Robolectric.buildActivity(MucActivity.class,
                MucActivity.newIntent(RuntimeEnvironment.getApplication(), room)).setup().get();
        // Feeds the gallery picker's result with the photo; the chat screen then starts the image
        // editor for a result.
        ChatTest.pickFromGallery(chat, photo, Define.RESULT_IMAGES);
        Intent editing = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The editor is built from the very intent the chat started, and its done action produces
        // the result handed back below under that same intent.
        ImagesEditorActivity editor = Robolectric.buildActivity(ImagesEditorActivity.class, editing).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_done);
        shadowOf(chat).receiveResult(editing, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The click waits until the send button reports STATE_SEND after the edited photo has come
        // back.
        TestSession.waitFor("the photo ready to send", () -> ((ChatSendButton) chat.findViewById(R.id.sendButton)).getState() == ChatSendButton.STATE_SEND);
        chat.findViewById(R.id.sendButton).performClick();

        // Waits on the last message heard and checks that it carries the data extension the media
        // list is read from.
        TestSession.waitFor("the photo at the other member", () -> !heard.isEmpty() && heard.get(heard.size() - 1).getExtension("yc", "urn:yc:message:data") != null);
        // The cast relies on a provider for this element being registered in the process, so Smack
        // parses it into a DataExtension and not a generic element.
        MediaPayload sent = ((DataExtension) heard.get(heard.size() - 1).getExtension("yc", "urn:yc:message:data")).getMediaList().get(0);
        assertEquals(1, sent.getType());
        // the message as the member's client shows it holds the media item
        assertTrue(heard.get(heard.size() - 1).toXML().toString().contains("<media><item uid='" + sent.getId() + "' type='1' url='" + sent.getUrl() + "'>"));
        // its URL gives the photo uploaded
        try (InputStream in = new URL(sent.getUrl()).openStream()) {
            // The downloaded bytes must equal the JPEG written above exactly.
            org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), okio.Okio.buffer(okio.Okio.source(in)).readByteArray());
        }
        friendPhone.disconnect();
    }

    @Test
    public void joinsAPublicGroupByTheContentOfItsQrCode() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member owner = TestAccounts.create();
        TestAccounts.Member member = TestAccounts.create();
        String room = new JSONObject(api(owner, "/v2/user/account/chat/muc",
                "{\"title\":\"Book club\",\"subject\":\"\",\"participants\":[\"" + member.memberId + "\"]}")).getString("room");
        // The public flag is sent as the string true, not as a JSON boolean.
        api(owner, "/v2/user/account/chat/muc/publish", "{\"room\":\"" + room + "\",\"public\":\"true\"}");
        // the code the group's info screen shows its owner
        String code = new CryptUtil().encrypt(room, "YOUR_QR_CODE_KEY", "YOUR_QR_CODE_IV");

        ScanMucQRActivity scan = Robolectric.buildActivity(ScanMucQRActivity.class).setup().get();
        // The decoded text is handed in as a QR result; no raw bytes or corner points are needed.
        scan.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        scan.findViewById(R.id.muc_join).performClick();
        TestSession.waitFor("the screen closed", scan::isFinishing);

        // The scan screen returns the room's JID for opening, and the server lists the app's
        // member, keyed by member id, as an ordinary member.
        assertEquals(room, shadowOf(scan).getResultIntent().getStringExtra("extra.open_chat.id"));
        assertEquals("member", affiliations(room).get(self.memberId));
    }

    @Test
    public void aPrivateGroupsQrCodeIsRefused() throws Exception {
        TestSession.owner();
        TestAccounts.Member owner = TestAccounts.create();
        TestAccounts.Member member = TestAccounts.create();
        String room = new JSONObject(api(owner, "/v2/user/account/chat/muc",
                "{\"title\":\"Family\",\"subject\":\"\",\"participants\":[\"" + member.memberId + "\"]}")).getString("room");
        String code = new CryptUtil().encrypt(room, "YOUR_QR_CODE_KEY", "YOUR_QR_CODE_IV");

        ScanMucQRActivity scan = Robolectric.buildActivity(ScanMucQRActivity.class).setup().get();
        scan.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        scan.findViewById(R.id.muc_join).performClick();
        // The private group's code is refused: the join ends in the error container with the
        // generic error text, and the screen stays open.
        TestSession.waitFor("the refusal", () -> scan.findViewById(R.id.error_container).isShown());
        assertEquals(scan.getString(R.string.error_generic), ((TextView) scan.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void aGroupOpenedAgainShowsItsHistory() throws Exception {
        TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        String room = groupWith(friend);
        XMPPTCPConnection friendPhone = otherPhone(friend);
        MultiUserChat friendChat = join(friendPhone, friend, room, new CopyOnWriteArrayList<Message>());
        // A conversation is held and the screen destroyed, so the screen built below starts with
        // no state of its own.
        talkAndClose(room, friendChat, "Who brings the cake?", "I bake it");

        // opened again, the group shows what was said
        final View window = Robolectric.buildActivity(MucActivity.class,
                MucActivity.newIntent(RuntimeEnvironment.getApplication(), room)).setup().get().getWindow().getDecorView();
        TestSession.waitFor("the group's history", () -> shows(window, "Who brings the cake?") && shows(window, "I bake it"));
        friendPhone.disconnect();
    }

    /** The group opened in the app: the text sent, the member's reply waited for on the screen, then the group closed. */
    private static void talkAndClose(String room, MultiUserChat member, String text, String reply) throws Exception {
        ActivityController<MucActivity> screen = Robolectric.buildActivity(MucActivity.class,
                MucActivity.newIntent(RuntimeEnvironment.getApplication(), room)).setup();
        ((EditText) screen.get().findViewById(R.id.editText)).setText(text);
        screen.get().findViewById(R.id.sendButton).performClick();
        // The reply is sent right after the click, without waiting for the text to arrive; only
        // the reply is waited for on the screen.
        member.sendMessage(groupText(room, reply));
        final View window = screen.get().getWindow().getDecorView();
        TestSession.waitFor("the reply on the screen", () -> shows(window, reply));
        // Runs the screen through pause, stop and destroy, as when the user leaves the group, so a
        // later screen or the chat list sees it closed.
        screen.pause().stop().destroy();
    }

    /** The chat list's row that shows the text, or null. */
    private static View row(Activity chats, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects every view whose text contains the given text, ignoring case,
        // across the whole window.
        chats.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) return null;
        // Only the first match is used, so the text must be unique on the screen, as the random
        // titles make it; from that match the loop climbs to the view the RecyclerView holds
        // directly, which is the row.
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The member's phone joins the group, each message it hears put in heard. */
    private static MultiUserChat join(XMPPTCPConnection phone, TestAccounts.Member member, String room, List<Message> heard) throws Exception {
        MultiUserChat chat = MultiUserChatManager.getInstanceFor(phone).getMultiUserChat(room);
        // The listener is added before joining, so nothing said during or right after the join is
        // lost.
        chat.addMessageListener(heard::add);
        chat.join(member.memberId);
        return chat;
    }

    private static boolean saidInRoom(List<Message> messages, String text) {
        for (Message message : messages) {
            // getBody is null for a message without a body, and a null body never equals the text.
            if (text.equals(message.getBody())) return true;
        }
        return false;
    }

    /** The other member's phone writes its messages as the app does: the message's id and its text. */
    private static Message groupText(String room, String text) {
        // Addressed to the room as a groupchat message, so the server relays it to the room's
        // occupants, the app included.
        Message message = new Message(room, Message.Type.groupchat);
        message.setBody(text);
        // The data element carries a fresh random uid and the send time in milliseconds, so each
        // message has its own id.
        message.addExtension(element("yc", "urn:yc:message:data", "<yc xmlns='urn:yc:message:data'><info uid='"
                + UUID.randomUUID() + "' sent='" + System.currentTimeMillis() + "'/></yc>"));
        // The text element repeats the body inside the namespace that TextStanza is parsed from.
        message.addExtension(element("text", "urn:yc:msg:txt:0", "<text xmlns='urn:yc:msg:txt:0'>" + text + "</text>"));
        return message;
    }

    /**
     * Wraps fixed XML as an extension: toXML returns the string verbatim, so the caller's markup
     * is sent exactly as given.
     */
    private static ExtensionElement element(final String name, final String namespace, final String xml) {
        return new ExtensionElement() {
            @Override
            public String getElementName() {
                return name;
            }

            @Override
            public String getNamespace() {
                return namespace;
            }

            @Override
            public CharSequence toXML() {
                return xml;
            }
        };
    }

    /** Whether the screen shows the text in one of its views (a message's text is followed by its time). */
    private static boolean shows(View view, String text) {
        // Searches the view tree depth-first, and the first TextView whose text starts with the
        // given text ends the search.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Another member's phone: a plain client. The app hangs its managers on every XMPP connection
     * made in its process (its connection-creation listeners); on a phone that is only its own,
     * here the other phone's connection is made without them.
     */
    @SuppressWarnings("unchecked")
    static XMPPTCPConnection otherPhone(TestAccounts.Member member) throws Exception {
        // Reads Smack's static set of listeners that run when a connection is created; because the
        // field is static, get is called with null.
        Field field = XMPPConnectionRegistry.class.getDeclaredField("connectionEstablishedListeners");
        field.setAccessible(true);
        Set<ConnectionCreationListener> listeners = (Set<ConnectionCreationListener>) field.get(null);
        List<ConnectionCreationListener> apps = new ArrayList<>();
        for (ConnectionCreationListener listener : listeners) {
            // Only the app's own listeners, found by their package prefix, are taken out; Smack's
            // own listeners stay.
            if (listener.getClass().getName().startsWith("com.cylevel.")) apps.add(listener);
        }
        listeners.removeAll(apps);
        // Connections call these listeners when they are created, so the listeners need to be gone
        // only during the connect; finally puts them back even if connecting fails.
        try {
            return TestAccounts.connect(member);
        } finally {
            listeners.addAll(apps);
        }
    }

    /** A group of the app's member and the friends, made through the app's group repository as the new-group screen makes it. */
    public static String groupWith(TestAccounts.Member... friends) throws Exception {
        // A one-element array carries the callback's answer out of the anonymous class.
        final String[] room = new String[1];
        ArrayList<String> members = new ArrayList<>();
        for (TestAccounts.Member friend : friends) members.add(friend.jid());
        MucProvider.getRepository().createRoom("Weekend", members, null, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String roomJid) {
                room[0] = roomJid;
            }

            @Override
            public void onError(ApiError error) {
                // An error is stored with an error prefix, so the wait below also ends on failure
                // and turns it into an AssertionError carrying the reason.
                room[0] = "error " + error.getReason();
            }
        });
        TestSession.waitFor("the group", () -> room[0] != null);
        if (room[0].startsWith("error")) throw new AssertionError(room[0]);
        return room[0];
    }

    /** A request to the REST stand-in as the member's phone makes it: with a token for its login. */
    private static String api(TestAccounts.Member member, String path, String json) throws Exception {
        // Calls itself without a member to sign in first: the auth request goes out without a
        // token, and the token field of its answer is used for the real request. Every
        // authenticated call therefore signs in anew.
        String token = member == null ? null : new JSONObject(api(null, "/v2/api/account/auth", "{\"memberId\":\""
                + member.memberId + "\",\"accessToken\":\"" + member.accessToken + "\"}")).getString("token");
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.messenger.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails with the path and the status, so a refused request stops
        // the test instead of returning an error body.
        if (connection.getResponseCode() != 200) throw new IllegalStateException(path + ": " + connection.getResponseCode());
        return read(connection.getInputStream());
    }

    /** The room's affiliations on the XMPP server, by member id. */
    public static Map<String, String> affiliations(String room) throws Exception {
        String body = "{\"name\":\"" + XmppStringUtils.parseLocalpart(room) + "\",\"service\":\"conference.youchat\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5281/api/get_room_affiliations").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The tests treat a member missing from this map as having no affiliation, as after a kick
        // or a leave.
        JSONArray items = new JSONArray(read(connection.getInputStream()));
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Keyed by username, which the tests look up by member id.
            result.put(item.getString("username"), item.getString("affiliation"));
        }
        return result;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at the end of the stream; the bytes are decoded as
            // UTF-8 only once all are in, so a character split across two reads stays whole.
            for (int n; (n = stream.read(buffer)) > 0; ) text.write(buffer, 0, n);
        }
        return text.toString("UTF-8");
    }
}
