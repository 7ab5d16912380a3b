/*
 * Drives the chat screens under Robolectric, checking both sides of each exchange. Each test
 * creates a fresh partner account, makes it a contact of the app's member and usually connects it
 * over plain XMPP. The test then acts on the screens and checks what the partner's connection
 * collects and what the app's views show. Helpers build stanzas the way the other phone's app
 * writes them, collect the partner's incoming chat messages, open a chat once its input shows, and
 * walk view trees for text, buttons and popup menu entries. Asynchronous results are awaited with
 * TestSession.waitFor polling a condition, and tests end by destroying their screens and
 * disconnecting the partner.
 */
package com.cylevel.youchat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.constants.extension.payload.MediaPayload;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.audioplayer.AudioPlaybackService;
import com.cylevel.youchat.chat.files.FilesActivity;
import com.cylevel.youchat.chat.media.ChatImagesActivity;
import com.cylevel.youchat.chat.send.extensions.SelfDisplayExtension;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.messenger.data.stanzaFactory.EmptyStanza;
import com.cylevel.youchat.messenger.data.stanzaFactory.StanzaBase;
import com.cylevel.youchat.messenger.data.stanzaFactory.TextStanza;
import com.cylevel.youchat.pdfpreviewer.PDFViewerActivity;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.view.ChatSendButton;
import com.cylevel.youchat.view.imageseditor.EditedImage;
import com.cylevel.youchat.view.imageseditor.ImageEditActivity;
import com.cylevel.youchat.view.imageseditor.ImagesEditorActivity;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.util.XmppStringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One-to-one chats against this project's servers: the app is logged in as one member, the
 * partner is a plain XMPP client standing for the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The chat screen's audio player binds the app's playback service. Robolectric's media
     * controllers don't reach a service's media session (no metadata comes through), so the
     * player is left unbound here, as when the service can't be reached.
     */
    @Before
    public void leavePlaybackServiceUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        // Declared in a per-test hook, so each test's application gets the declaration before any
        // chat screen binds.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
    }

    @Test
    public void textGoesToThePartnerAndBack() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        // The partner is a fresh account in every test, so its collected list starts empty and
        // received.get(0) is the first message this test sends.
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        // The listener is attached before anything is sent, so no early message is missed.
        final List<Message> received = chatsReceivedBy(phone);

        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        ((EditText) chat.findViewById(R.id.editText)).setText("hello there");
        chat.findViewById(R.id.sendButton).performClick();

        // Sending is asynchronous; the wait polls until the partner's listener has collected the
        // first message.
        TestSession.waitFor("the text at the partner", () -> !received.isEmpty());
        assertEquals("hello there", received.get(0).getBody());
        // getFrom carries a full JID with a resource; comparing only the bare part checks the
        // sender is the logged-in member whatever its resource.
        assertEquals(self.jid(), XmppStringUtils.parseBareJid(received.get(0).getFrom()));
        // characters that XML marks up
        ((EditText) chat.findViewById(R.id.editText)).setText("1 < 2 & 3");
        chat.findViewById(R.id.sendButton).performClick();
        TestSession.waitFor("the second text at the partner", () -> received.size() == 2);
        // The body comes back unescaped, so the less-than and ampersand were escaped on the way
        // out and restored on the way in.
        assertEquals("1 < 2 & 3", received.get(1).getBody());

        // The reverse direction: the partner's connection sends a text built the way the other app
        // writes it.
        phone.sendStanza(text(self, "hi back"));
        final View list = chat.findViewById(R.id.recycler_container);
        TestSession.waitFor("the answer in the chat", () -> shows(list, "hi back"));
        // Checked after the answer appears, the sent text is still in the list, so the received
        // message was added rather than replacing it.
        assertTrue(shows(list, "hello there"));
        // closing braces before a mention
        phone.sendStanza(text(self, "ok }} {{@" + XmppStringUtils.parseLocalpart(self.jid()) + "},{@Ann}}"));
        TestSession.waitFor("the mention in the chat", () -> {
            ((android.support.v7.widget.RecyclerView) list).scrollToPosition(3);
            // shows matches by prefix, so however the mention part is rendered, the row passes as
            // long as its text begins with the braces.
            return shows(list, "ok }} ");
        });
        // closed, so the partner's typing isn't tracked for the tests after this one
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void textPushedWithoutItsArchiveIdShowsInTheChat() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        android.os.Bundle push = new android.os.Bundle();
        // The push payload is a JSON string under messageData, carrying the message type, the
        // sender and the whole stanza XML under ycXml.
        push.putString("messageData", new org.json.JSONObject().put("type", "message").put("messageType", "chat")
                .put("from", friend.jid()).put("ycXml", text(self, "sent while away").toXML().toString()).toString());
        // Delivered straight to the push service before any chat screen exists, so the text can
        // reach the chat only through the push path.
        Robolectric.setupService(com.cylevel.youchat.fcm.FcmService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(push));

        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final View list = screen.get().findViewById(R.id.recycler_container);
        // The chat opened afterwards must show the text stored from the push.
        TestSession.waitFor("the pushed text in the chat", () -> shows(list, "sent while away"));
        screen.pause().stop().destroy();
    }

    @Test
    public void partnerTypingShowsInTheChat() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        // A chat-state message with no body, carrying only the composing state, as XEP-0085 typing
        // notifications are sent.
        Message composing = new Message(self.jid(), Message.Type.chat);
        composing.addExtension(new org.jivesoftware.smackx.chatstates.packet.ChatStateExtension(org.jivesoftware.smackx.chatstates.ChatState.composing));
        phone.sendStanza(composing);
        // Polls the chat's status line for the localized typing string.
        TestSession.waitFor("the typing text", () -> shows(chat.findViewById(R.id.chat_status), chat.getString(R.string.chat_typing)));
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void chatListShowsTheConversation() throws Exception {
        TestAccounts.Member self = TestSession.loggedIn();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        // This test opens the main chat list rather than a chat, through the whole setup
        // lifecycle.
        ActivityController<MainChatActivity> main = Robolectric.buildActivity(MainChatActivity.class).setup();
        final View window = main.get().getWindow().getDecorView();
        // Waits until the app's XMPP connection, looked up by member id and token, has
        // authenticated, so the partner's text arrives over a live session.
        TestSession.waitFor("the app online", () -> XmppConnectionHolder.getManager(self.memberId, self.accessToken)
                .getConnection().isAuthenticated());

        XMPPTCPConnection phone = TestAccounts.connect(friend);
        phone.sendStanza(text(self, "are you there"));
        // The decor view spans the whole window, so any shown view starting with the text matches,
        // such as the conversation's last-message preview.
        TestSession.waitFor("the conversation in the chat list", () -> shows(window, "are you there"));
        // closing braces before a mention
        phone.sendStanza(text(self, "ok }} {{@" + XmppStringUtils.parseLocalpart(self.jid()) + "},{@Ann}}"));
        // The preview of the mention text must still begin with the braces that come before the
        // markup.
        TestSession.waitFor("the mention in the chat list", () -> shows(window, "ok }} "));
        main.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void messageDeletedForBoth() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        ((EditText) chat.findViewById(R.id.editText)).setText("delete me");
        chat.findViewById(R.id.sendButton).performClick();
        TestSession.waitFor("the text at the partner", () -> !received.isEmpty());
        // The data extension of the sent text carries the message uid that the delete must later
        // name.
        String sent = received.get(0).getExtension("yc", "urn:yc:message:data").toXML().toString();

        final ViewGroup list = chat.findViewById(R.id.recycler_container);
        TestSession.waitFor("the message sent", () -> shows(list, "delete me"));
        // the menu offers delete once the message is sent
        TestSession.waitFor("the message's menu with delete", () -> {
            rowShowing(list, "delete me").performLongClick();
            return menuItem(chat.getString(R.string.action_delete)) != null;
        });
        clickMenuItem(chat.getString(R.string.action_delete));
        // The delete dialog's checkbox asks for deletion for the partner too; after confirming,
        // the test expects a second stanza at the partner.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.delete_for_checkbox)).setChecked(true);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();

        // The delete is expected at index 1, since the text took index 0.
        TestSession.waitFor("the delete at the partner", () -> received.size() > 1);
        String delete = received.get(1).getExtension("delete", "urn:yc:msg:d:0").toXML().toString();
        // Cuts the uid value out of the marker's XML: from just after uid=' (5 characters) up to
        // the next quote, so uid='ab12' gives ab12.
        String uid = delete.substring(delete.indexOf("uid='") + 5, delete.indexOf('\'', delete.indexOf("uid='") + 5));
        // The same uid must appear in the sent text's data extension, which ties the delete to
        // that message.
        assertTrue(sent.contains("uid='" + uid + "'"));
        // The row must also leave the sender's own list.
        TestSession.waitFor("the message gone", () -> !shows(list, "delete me"));
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void timedMessagesDisappearFromTheOpenChat() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        final ViewGroup list = chat.findViewById(R.id.recycler_container);

        // received: a text that lives ten seconds, as the partner's app writes it
        final String got = UUID.randomUUID().toString();
        Message timed = text(self, "gone soon");
        // text() adds a data extension with lifetime 0; it is swapped for one whose third
        // argument, 10, is the lifetime.
        timed.removeExtension("yc", DataExtension.NAMESPACE);
        timed.addExtension(new EmptyStanza(got, new Date(), 10));
        phone.sendStanza(timed);
        TestSession.waitFor("the timed text shown", () -> shows(list, "gone soon"));
        // shown, its displayed receipt tells the partner's app when to delete its copy
        TestSession.waitFor("the self-disp at the partner", () -> {
            for (Message m : received) {
                SelfDisplayExtension sd = m.getExtension("self-disp", "urn:yc:msg:sd:0");
                if (sd != null && got.equals(sd.getUid()) && sd.getTimestamp() > 0) return true;
            }
            return false;
        });

        // sent: a long press on send offers the lifetimes, 30 minutes first
        ((EditText) chat.findViewById(R.id.editText)).setText("mine goes too");
        // A long click on send opens the lifetime dialog instead of sending; the positive button
        // accepts the entry preselected first, 30 minutes.
        chat.findViewById(R.id.sendButton).performLongClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSession.waitFor("the timed text at the partner", () -> received.stream().anyMatch(m -> "mine goes too".equals(m.getBody())));
        DataExtension data = received.stream().filter(m -> "mine goes too".equals(m.getBody())).findFirst().get().getExtension("yc", DataExtension.NAMESPACE);
        // 1800 seconds is 30 minutes, the same value ChatRulesTest checks for that lifetime.
        assertEquals(1800, data.getLifetime());
        // the partner's app shows it and answers as the app does, its copy going in a second
        Message shown = new Message(self.jid(), Message.Type.chat);
        // The partner's reply carries the sent message's id in a data element and in a self-disp
        // receipt with timestamp 1.
        shown.addExtension(new ApiXmppProviderRegistrar(data.getId()));
        shown.addExtension(new SelfDisplayExtension(data.getId(), 1));
        phone.sendStanza(shown);

        // For both messages: wait until the delete scheduler holds an entry whose time has passed,
        // then run the job of the unique work named by the uid with -sd appended.
        for (final String uid : new String[] {got, data.getId()}) {
            // The first findScheduled call guards the second against null while the entry isn't
            // scheduled yet.
            TestSession.waitFor("the deletion due", () -> ServiceHolder.getDeleteScheduler().findScheduled(uid) != null
                    && ServiceHolder.getDeleteScheduler().findScheduled(uid).getTimestamp().before(new Date()));
            // The due job is started by hand through runDueJob rather than waiting on the job
            // scheduler.
            runDueJob(uid + "-sd");
        }
        // The list is clear only once both jobs have run, one for the received text and one for
        // the sent.
        TestSession.waitFor("both gone from the open chat", () -> !shows(list, "gone soon") && !shows(list, "mine goes too"));
        screen.pause().stop().destroy();

        // opened again, the chat's history page from the server holds the received one with its
        // lifetime: stored again, it is deleted again, its time being past
        final String chatId = ServiceLocator.getChatService().resolveJid(friend.jid());
        screen = openChat(friend);
        // isArchiveLoaded turns true once the server's history page is in; execute runs the query
        // on the Realm main thread and returns its result.
        TestSession.waitFor("the chat's history loaded", () -> RealmThreads.getMainThread().execute(realm ->
                realm.where(Conversation.class).equalTo("chatId", chatId).findFirst().isArchiveLoaded()));
        // the page's messages are stored after that, on the same thread
        RealmThreads.getMainThread().execute(realm -> null);
        final ViewGroup again = screen.get().findViewById(R.id.recycler_container);
        // The received text came back from history with its past lifetime and must be deleted
        // again: gone from the reopened list and from storage by uid.
        TestSession.waitFor("the expired text deleted again", () -> !shows(again, "gone soon") && RealmThreads.getMainThread().execute(realm ->
                realm.where(com.cylevel.youchat.message.ChatMessage.class).equalTo("uid", got).findFirst() == null));
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    /** Runs the WorkManager job of the unique work as the phone's JobScheduler does once it is due. */
    static void runDueJob(String work) throws Exception {
        // Takes the first work under the unique name; its id is the work-spec id that WorkManager
        // puts in the job's extras.
        String id = androidx.work.WorkManager.getInstance().getWorkInfosForUniqueWork(work).get().get(0).getId().toString();
        android.app.job.JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class);
        // Starts every pending job whose extras name that spec, which is how the work is matched
        // to the platform job.
        for (android.app.job.JobInfo job : jobs.getAllPendingJobs()) {
            if (!id.equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) continue;
            // Builds JobParameters through the long constructor with only the job id and extras
            // filled in and nulls, zero and false elsewhere, then hands them to a freshly created
            // SystemJobService.
            Robolectric.buildService(androidx.work.impl.background.systemjob.SystemJobService.class).create().get().onStartJob(
                    new android.app.job.JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
    }

    @Test
    public void translationShows() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        ((EditText) chat.findViewById(R.id.editText)).setText("guten tag");
        chat.findViewById(R.id.sendButton).performClick();

        final ViewGroup list = chat.findViewById(R.id.recycler_container);
        // As in the delete test, the long press is repeated until the menu offers translate
        // enabled.
        TestSession.waitFor("the message's menu with translate", () -> {
            rowShowing(list, "guten tag").performLongClick();
            return menuItem(chat.getString(R.string.action_translate)) != null;
        });
        clickMenuItem(chat.getString(R.string.action_translate));
        // the REST stand-in has no translation engine: the text comes back as it was
        TestSession.waitFor("the translation under the message", () -> {
            // The row is looked up again on each poll, because the list may rebind it; the
            // translated line must be visible and equal the source text.
            TextView translation = rowShowing(list, "guten tag").findViewById(R.id.translated_message_textView);
            return translation.isShown() && "guten tag".equals(translation.getText().toString());
        });
        screen.pause().stop().destroy();
    }

    @Test
    public void contactCardGoesToThePartner() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestAccounts.Member card = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        // The attach key opens the attachment keys, and the contact key shows up only after that,
        // hence the wait.
        chat.findViewById(R.id.attach_image).performClick();
        TestSession.waitFor("the attachment keys", () -> chat.findViewById(R.id.contactButton) != null);
        chat.findViewById(R.id.contactButton).performClick();

        // Robolectric records the started picker instead of running it; answering with that same
        // intent routes the result back to the request that started it.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        picked.add(card.jid());
        // The picker hands back the selected JIDs under EXTRA_SELECTED, here only the third
        // account.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXTRA_SELECTED", picked));

        TestSession.waitFor("the contact card at the partner", () -> !received.isEmpty());
        DataExtension data = received.get(0).getExtension("yc", "urn:yc:message:data");
        // The picker returned a JID, but the sent card's jid field is compared with the member id.
        assertEquals(card.memberId, data.getContact().getJid());
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void fileGoesToThePartnerAndShowsInTheChatsFiles() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        // Written to the app's files directory, so the app can read it by path.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "report.txt");
        java.nio.file.Files.write(file.toPath(), "quarterly numbers".getBytes("UTF-8"));

        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        sendFile(chat, file);

        TestSession.waitFor("the file at the partner", () -> !received.isEmpty());
        FileAttachment sent = ((DataExtension) received.get(0).getExtension("yc", "urn:yc:message:data")).getFileAttachment();
        assertEquals("report.txt", sent.getFileName());
        // 17 is the UTF-8 byte count of the content: quarterly (9) + a space (1) + numbers (7),
        // all single-byte characters.
        assertEquals(17L, sent.getSize());
        screen.pause().stop().destroy();

        // the chat's files, as the partner's profile opens them
        Intent files = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class);
        // FilesActivity is given the chat id, resolved from the partner's JID, and the partner's
        // JID as extras.
        files.putExtra("CHAT_ID_KEY", ServiceLocator.getChatService().resolveJid(friend.jid()));
        files.putExtra("WITH_JID_KEY", friend.jid());
        final View list = Robolectric.buildActivity(FilesActivity.class, files).setup().get().getWindow().getDecorView();
        // The file's name must appear in the files screen loaded for this chat.
        TestSession.waitFor("the file in the chat's files", () -> shows(list, "report.txt"));
        phone.disconnect();
    }

    @Test
    public void videoPickedFromTheGalleryGoesToThePartner() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        java.io.File video = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "party.mp4");
        java.nio.file.Files.write(video.toPath(), "a short clip of the party".getBytes("UTF-8"));

        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        // The result type RESULT_VIDEOS hands the picked path back as a video.
        pickFromGallery(chat, video, com.sangcomz.fishbun.define.Define.RESULT_VIDEOS);
        // Sends only once the send button has reached its send state with the attachment ready.
        TestSession.waitFor("the video ready to send", () -> ((ChatSendButton) chat.findViewById(R.id.sendButton)).getState() == ChatSendButton.STATE_SEND);
        chat.findViewById(R.id.sendButton).performClick();

        TestSession.waitFor("the video at the partner", () -> !received.isEmpty());
        MediaPayload sent = ((DataExtension) received.get(0).getExtension("yc", "urn:yc:message:data")).getMediaList().get(0);
        // The sent media payload's type is 3 here, where the photo test expects 1.
        assertEquals(3, sent.getType());
        // Downloads the upload from its URL and compares it byte for byte with the local file, so
        // the server holds exactly what was picked.
        try (java.io.InputStream in = new java.net.URL(sent.getUrl()).openStream()) {
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(video.toPath()), okio.Okio.buffer(okio.Okio.source(in)).readByteArray()));
        }
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void receivedPdfOpensInThePdfViewer() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        // the PDF put on the media server by the app, as a file sent to the partner
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes.pdf");
        // The download check later compares the file's length with this content's byte count.
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4 minutes".getBytes("UTF-8"));
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        sendFile(chat, file);
        TestSession.waitFor("the file at the partner", () -> !received.isEmpty());
        final FileAttachment sent = ((DataExtension) received.get(0).getExtension("yc", "urn:yc:message:data")).getFileAttachment();

        // the partner sends it back under another name, as the other phone's app writes a file
        Message back = new Message(self.jid(), Message.Type.chat);
        // The reply's file element is built by hand with the name agenda.pdf, the PDF mimetype,
        // the sent size, the URL taken from the sent attachment's caption and the token from its
        // hash.
        back.addExtension(new StanzaBase(UUID.randomUUID().toString(), new Date(), 0) {
            @Override
            protected CharSequence buildBody() {
                return "<file xmlns='urn:yc:msg:f:0' name='agenda.pdf' mimetype='application/pdf' size='"
                        + sent.getSize() + "' url='" + sent.getCaption() + "' token='" + sent.getHash() + "'/>";
            }
        });
        phone.sendStanza(back);
        final ViewGroup list = chat.findViewById(R.id.recycler_container);
        // rowShowing gives null until a row's text starts with the file name.
        TestSession.waitFor("the received file in the chat", () -> rowShowing(list, "agenda.pdf") != null);
        rowShowing(list, "agenda.pdf").performClick();
        // The expected download path comes from the app's cache directories for that file name.
        final java.io.File downloaded = new java.io.File(app.storage.CacheDirsHolder.getInstance().getFilePath("agenda.pdf"));
        // Downloaded means the local file's length equals the sent size and the row's progress bar
        // is no longer shown.
        TestSession.waitFor("the file downloaded", () -> downloaded.length() == sent.getSize()
                && !rowShowing(list, "agenda.pdf").findViewById(R.id.download_progressBar).isShown());
        // Clears the activities recorded so far, so the next one read is the one the second tap
        // starts.
        shadowOf(chat).clearNextStartedActivities();
        // tapped again, the downloaded file (as the chat stored it) opens
        rowShowing(list, "agenda.pdf").performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        // A missing start is turned into null, so the assertion fails with a message instead of a
        // NullPointerException.
        assertEquals(PDFViewerActivity.class.getName(), viewer == null ? null : viewer.getComponent().getClassName());
        // The viewer gets the downloaded file's path under this extra.
        assertEquals(downloaded.getPath(), viewer.getStringExtra("yc:file.local.path"));
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void locationGoesToThePartner() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        // Google Play services' place picker, which answers the picking intent on the phone
        Intent pick = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        android.content.pm.ResolveInfo placePicker = new android.content.pm.ResolveInfo();
        placePicker.activityInfo = new android.content.pm.ActivityInfo();
        placePicker.activityInfo.packageName = "com.google.android.gms";
        placePicker.activityInfo.name = "com.google.android.gms.location.places.ui.PlacePickerActivity";
        // Registers an activity in the Play services package for the place-picking action, so
        // resolving that intent finds an activity as it would on a phone with Play services.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, placePicker);

        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        chat.findViewById(R.id.attach_image).performClick();
        TestSession.waitFor("the attachment keys", () -> chat.findViewById(R.id.locationButton) != null);
        chat.findViewById(R.id.locationButton).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(pick.getAction(), picker.getAction());
        // The picker's result carries latitude and longitude as double extras.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 48.8584).putExtra("longitude", 2.2945));

        TestSession.waitFor("the location at the partner", () -> !received.isEmpty());
        MediaPayload place = ((DataExtension) received.get(0).getExtension("yc", "urn:yc:message:data")).getMediaList().get(0);
        // Compared within 1e-6, since the values travel as text in the stanza.
        assertEquals(48.8584, place.getLatitude(), 1e-6);
        assertEquals(2.2945, place.getLongitude(), 1e-6);
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    /** Under native graphics, so the edits reach the picture's pixels. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void photoCroppedAndFilteredGoesToThePartner() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "beach day.jpg");
        // A 64 by 48 solid blue picture; in pure blue, red and blue differ, so the later grey
        // checks can tell a filtered picture apart.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }

        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        pickFromGallery(chat, photo, com.sangcomz.fishbun.define.Define.RESULT_IMAGES);

        // in the photo editor: a quarter turn, a crop to the frame's lower right quarter, then grey
        Intent editing = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picked image first goes to the multi-image editor, which the chat started for a
        // result.
        ImagesEditorActivity editor = Robolectric.buildActivity(ImagesEditorActivity.class, editing).setup().get();
        // From the editor, the crop key opens the single-image edit screen for this picture.
        button(editor, R.string.crop_action_crop).performClick();
        Intent cropping = shadowOf(editor).getNextStartedActivityForResult().intent;
        final ImageEditActivity edit = Robolectric.buildActivity(ImageEditActivity.class, cropping).setup().get();
        TestSession.waitFor("the crop keys", () -> button(edit, R.string.crop_action_rotate) != null);
        // A quarter turn makes the 64 by 48 picture 48 wide and 64 high.
        button(edit, R.string.crop_action_rotate).performClick();
        // the crop key shows the frame, the next one crops to it
        button(edit, R.string.crop_action_crop).performClick();
        com.cylevel.youchat.view.imageseditor.CropEditView frame = find(edit.getWindow().getDecorView(), com.cylevel.youchat.view.imageseditor.CropEditView.class);
        // The rotated 48 by 64 picture is fitted into the frame: scale is the smaller ratio, and
        // left and top centre it; a 480 by 800 frame gives scale min(10, 12.5) = 10, left 0 and
        // top (800 − 640) / 2 = 80.
        float scale = Math.min(frame.getWidth() / 48f, frame.getHeight() / 64f);
        float left = (frame.getWidth() - 48 * scale) / 2, top = (frame.getHeight() - 64 * scale) / 2;
        // Drags the frame's top-left corner from the picture's corner to its centre, 24 by 32
        // picture pixels in, leaving the lower right quarter.
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, left, top, 0));
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, left + 24 * scale, top + 32 * scale, 0));
        button(edit, R.string.crop_action_crop).performClick();
        button(edit, R.string.activity_apply_filters_title).performClick();
        TestSession.waitFor("the filters", () -> button(edit, R.string.filter_grayscale) != null);
        button(edit, R.string.filter_grayscale).performClick();
        // Red equal to blue at a pixel means the filter has turned the blue picture grey.
        TestSession.waitFor("the picture grey", () -> {
            int shown = find(edit.getWindow().getDecorView(), com.cylevel.youchat.view.imageseditor.FilterEditView.class).getBitmap().getPixel(0, 0);
            return android.graphics.Color.red(shown) == android.graphics.Color.blue(shown);
        });
        // Done saves the edited file and finishes the edit screen.
        shadowOf(edit).clickMenuItem(R.id.action_done);
        TestSession.waitFor("the edited photo saved", () -> edit.isFinishing());
        // Results are handed on by hand: the edit screen's result to the editor, and below, the
        // editor's result to the chat.
        shadowOf(editor).receiveResult(cropping, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(editor).clickMenuItem(R.id.action_done);
        EditedImage edited = ImagesEditorActivity.getEditedImages(shadowOf(editor).getResultIntent()).get(0);
        // The edited file must exist with content.
        assertTrue(new java.io.File(edited.getEditedPath()).length() > 0);
        shadowOf(chat).receiveResult(editing, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        TestSession.waitFor("the photo ready to send", () -> ((ChatSendButton) chat.findViewById(R.id.sendButton)).getState() == ChatSendButton.STATE_SEND);
        chat.findViewById(R.id.sendButton).performClick();

        TestSession.waitFor("the photo at the partner", () -> !received.isEmpty());
        MediaPayload sent = ((DataExtension) received.get(0).getExtension("yc", "urn:yc:message:data")).getMediaList().get(0);
        assertEquals(1, sent.getType());
        android.graphics.Bitmap got;
        try (java.io.InputStream in = new java.net.URL(sent.getUrl()).openStream()) {
            got = android.graphics.BitmapFactory.decodeStream(in);
        }
        // 24 by 32 is the rotated 48 by 64 picture cropped to half its width and half its height.
        assertEquals(24, got.getWidth());
        assertEquals(32, got.getHeight());
        // At the centre of the crop, red and blue must be within 8 of each other, leaving room for
        // JPEG loss.
        int pixel = got.getPixel(12, 16);
        assertTrue(Math.abs(android.graphics.Color.red(pixel) - android.graphics.Color.blue(pixel)) < 8);
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void chatOpenedAgainShowsItsMessagesAndOlderPagesOnScroll() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = chatsReceivedBy(phone);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        // more than the chat's page of 30 from the partner, then an answer
        for (int i = 1; i <= 35; i++) phone.sendStanza(text(self, String.format("note %02d", i)));
        final ViewGroup before = screen.get().findViewById(R.id.recycler_container);
        // All 35 are in the adapter while this first screen is open.
        TestSession.waitFor("the partner's notes", () -> ((android.support.v7.widget.RecyclerView) before).getAdapter().getItemCount() == 35);
        ((EditText) screen.get().findViewById(R.id.editText)).setText("my answer");
        screen.get().findViewById(R.id.sendButton).performClick();
        TestSession.waitFor("the answer at the partner", () -> !received.isEmpty());
        screen.pause().stop().destroy();

        screen = openChat(friend);
        final ViewGroup list = screen.get().findViewById(R.id.recycler_container);
        // Reopened, the chat must show the newest note and the answer.
        TestSession.waitFor("the earlier messages", () -> shows(list, "note 35") && shows(list, "my answer"));
        android.arch.lifecycle.LifecycleRegistry chatLifecycle = (android.arch.lifecycle.LifecycleRegistry)
                screen.get().getSupportFragmentManager().findFragmentById(R.id.chat_container).getLifecycle();
        // The count while the first page is showing is the baseline for the checks below.
        int observedAtFirstPage = chatLifecycle.getObserverCount();
        // A lower child index is higher in the list, so note 35, received before the answer, sits
        // above it.
        assertTrue(list.indexOfChild(rowShowing(list, "note 35")) < list.indexOfChild(rowShowing(list, "my answer")));
        // scrolled up to the top, as far as the pages go
        TestSession.waitFor("the older page at the top", () -> {
            ((android.support.v7.widget.RecyclerView) list).scrollToPosition(0);
            return shows(list, "note 01");
        });
        // each page's load lets go of its result once handled; at most the one still loading is observed
        assertTrue(chatLifecycle.getObserverCount() <= observedAtFirstPage + 1);
        // the archive has nothing older, so the loads end there instead of asking it again and again
        TestSession.waitFor("the loads to end at the top", () -> chatLifecycle.getObserverCount() == observedAtFirstPage);
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void receivedPictureOpensTheGalleryOfTheChatsPictures() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        ActivityController<PrivateChatActivity> screen = openChat(friend);
        final Activity chat = screen.get();
        // two pictures from the partner
        phone.sendStanza(picture(self, "https://media.messenger.example/v1/media/file/sea.jpg"));
        phone.sendStanza(picture(self, "https://media.messenger.example/v1/media/file/hill.jpg"));
        final ViewGroup list = chat.findViewById(R.id.recycler_container);
        // Exactly two rows, since this fresh chat held nothing before.
        TestSession.waitFor("the pictures in the chat", () -> list.getChildCount() == 2);

        // Tapping the first picture opens the chat's pictures screen for a result.
        list.getChildAt(0).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ChatImagesActivity.class.getName(), gallery.getComponent().getClassName());
        Activity images = Robolectric.buildActivity(ChatImagesActivity.class, gallery).setup().get();
        // The total counts both pictures of this chat.
        assertEquals("2", ((TextView) images.findViewById(R.id.totalImages)).getText().toString());
        ((android.support.v4.view.ViewPager) images.findViewById(R.id.image_slider)).setCurrentItem(1);
        // Moving to the second page shows its index as 2, counted from 1.
        assertEquals("2", ((TextView) images.findViewById(R.id.currentImage)).getText().toString());
        // and can be deleted there
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(((android.support.v7.widget.Toolbar) images.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible());
        // deleting one tells the chat which message went
        shadowOf(images).clickMenuItem(R.id.action_delete);
        // Confirms the delete dialog.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSession.waitFor("one picture left", () -> "1".equals(((TextView) images.findViewById(R.id.totalImages)).getText().toString()));
        images.onBackPressed();
        // Going back returns OK with the ids of the deleted messages, one here.
        assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
        assertEquals(1, shadowOf(images).getResultIntent().getStringArrayListExtra("EXTRA_AFFECTED_MESSAGES_IDS").size());
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    /** A small picture, as a phone's camera writes it. */
    public static byte[] jpeg() {
        // An 8 by 8 bitmap with its default pixels, compressed as JPEG at quality 90.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** A picture as the other phone's app writes it: its URL and inline preview. */
    public static Message picture(TestAccounts.Member to, final String url) {
        // The JPEG goes inline as Base64 text inside the thumbnail element.
        final String preview = java.util.Base64.getEncoder().encodeToString(jpeg());
        Message picture = new Message(to.jid(), Message.Type.chat);
        // An anonymous StanzaBase supplies the body, with a fresh id and 0 as the third argument,
        // as in text().
        picture.addExtension(new StanzaBase(UUID.randomUUID().toString(), new Date(), 0) {
            @Override
            protected CharSequence buildBody() {
                // Each item gets its own random uid, separate from the message id.
                return "<media><item uid='" + UUID.randomUUID() + "' type='1' url='" + url + "'><thumbnail>" + preview + "</thumbnail></item></media>";
            }
        });
        return picture;
    }

    /** The button of the screen with that title. */
    static android.widget.Button button(Activity activity, int title) {
        // Searches only the activity's own window, so buttons in dialogs, which have their own
        // windows, are not found.
        return buttonUnder(activity.getWindow().getDecorView(), activity.getString(title));
    }

    /** Picks the file in the album the attachment keys' gallery button opens, as the album hands it back. */
    public static void pickFromGallery(final Activity chat, java.io.File file, int resultType) throws Exception {
        chat.findViewById(R.id.attach_image).performClick();
        TestSession.waitFor("the attachment keys", () -> chat.findViewById(R.id.galleryButton) != null);
        // The gallery key shows up only after the attach key opens the keys, hence the wait above.
        chat.findViewById(R.id.galleryButton).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        java.util.ArrayList<String> picked = new java.util.ArrayList<>();
        picked.add(file.getPath());
        // The album's result gives the paths under INTENT_PATH and, under INTENT_RESULT_TYPE,
        // whether they are images or videos.
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH, picked)
                .putExtra(com.sangcomz.fishbun.define.Define.INTENT_RESULT_TYPE, resultType));
    }

    /** The chat messages the partner's phone receives from now on, as they come. */
    static List<Message> chatsReceivedBy(XMPPTCPConnection phone) {
        // Copy-on-write, because the listener adds from Smack's asynchronous threads while the
        // test thread reads.
        final List<Message> received = new CopyOnWriteArrayList<>();
        phone.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                received.add((Message) packet);
            }
        }, MessageTypeFilter.CHAT);
        return received;
    }

    /** The chat screen with a contact, once its input shows. */
    static ActivityController<PrivateChatActivity> openChat(TestAccounts.Member friend) throws Exception {
        // The intent is the one the app builds for a chat with that JID; setup takes the activity
        // through create, start and resume.
        ActivityController<PrivateChatActivity> screen = Robolectric.buildActivity(PrivateChatActivity.class,
                PrivateChatActivity.createIntent(RuntimeEnvironment.getApplication(), friend.jid())).setup();
        final Activity chat = screen.get();
        // Waits until the send button is shown, so callers can type and send at once.
        TestSession.waitFor("the input of a chat with a contact", () -> chat.findViewById(R.id.sendButton).isShown());
        return screen;
    }

    /** Sends the file as the attachment keys' file picker hands it back. */
    static void sendFile(final Activity chat, java.io.File file) throws Exception {
        chat.findViewById(R.id.attach_image).performClick();
        TestSession.waitFor("the attachment keys", () -> chat.findViewById(R.id.fileButton) != null);
        chat.findViewById(R.id.fileButton).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The file picker hands back a single path under result_file_path.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result_file_path", file.getPath()));
        // Clicks send only once the button has reached its send state with the file ready.
        TestSession.waitFor("the file ready to send", () -> ((ChatSendButton) chat.findViewById(R.id.sendButton)).getState() == ChatSendButton.STATE_SEND);
        chat.findViewById(R.id.sendButton).performClick();
    }

    private static android.widget.Button buttonUnder(View view, String title) {
        // Depth-first: the view itself is checked first, then its children in order, and the first
        // match wins; null if none.
        if (view instanceof android.widget.Button && title.equals(((android.widget.Button) view).getText().toString())) return (android.widget.Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.Button found = buttonUnder(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A text as the other phone's app writes it. */
    static Message text(TestAccounts.Member to, String body) {
        // Addressed to the member's JID, with a data extension holding a fresh id and 0 as the
        // lifetime.
        Message text = new Message(to.jid(), Message.Type.chat);
        text.addExtension(new EmptyStanza(UUID.randomUUID().toString(), new Date(), 0));
        text.setBody(body);
        // The text goes both into the plain body and into a TextStanza element.
        text.addExtension(new TextStanza(body));
        return text;
    }

    /** The row of the list that shows the text. */
    static View rowShowing(ViewGroup list, String text) {
        // Only attached rows are searched; the list creates views just for rows on screen, so an
        // off-screen row gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The enabled entry of an open popup menu with that title. */
    static Object[] menuItem(String title) throws Exception {
        // Popup menus open in their own windows, so every root view is read from
        // WindowManagerGlobal's private mViews list by reflection.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        // Iterates over a copy, so a window opening or closing during the loop doesn't change the
        // list being walked.
        for (View root : new java.util.ArrayList<View>((List<View>) views.get(global))) {
            android.widget.ListView menu = find(root, android.widget.ListView.class);
            if (menu == null) continue;
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                android.view.MenuItem item = (android.view.MenuItem) menu.getAdapter().getItem(i);
                // Returns the menu list and the position, so the caller can click it; an entry
                // with the title that is disabled is passed over.
                if (title.equals(String.valueOf(item.getTitle())) && item.isEnabled()) return new Object[] {menu, i};
            }
        }
        // null when no open menu has an enabled entry with that title, which waits use to retry.
        return null;
    }

    /** Clicks the entry of the open popup menu with that title. */
    static void clickMenuItem(String title) throws Exception {
        // Expects the entry to be there; callers first wait on menuItem before clicking.
        Object[] item = menuItem(title);
        android.widget.ListView menu = (android.widget.ListView) item[0];
        int position = (Integer) item[1];
        // Clicks with a freshly made row view, the position and the adapter's id for it, as a tap
        // on that row would.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getAdapter().getItemId(position));
    }

    /** The first view of that type under the view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked first, then its children in order, and the first
        // match wins; null if none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a text view under the view shows the text (a message's text ends with its time). */
    static boolean shows(View view, String text) {
        // Matches by prefix; a matching text view that isn't shown gives false, the same as no
        // match.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // One shown match anywhere under the group is enough.
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
