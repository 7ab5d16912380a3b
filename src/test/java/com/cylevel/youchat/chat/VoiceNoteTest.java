/*
 * Tests voice notes end to end against live servers. One test records through the chat screen's
 * voice button and waits for the note to reach a partner, who is a plain Smack XMPP connection.
 * The other test has that partner send a voice-note stanza back, then checks that the app
 * downloads the file and lets it play. Both tests share their setup through TestSession,
 * TestAccounts and ChatTest: an owner session, a fresh friend made a contact, and a list that
 * collects the chat messages the friend's connection receives. Because the microphone and the
 * decoder are devices, the test writes the recorder's output file itself and tells the media
 * player shadow the file's length.
 */
package com.cylevel.youchat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.constants.extension.payload.MediaPayload;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.chat.audioplayer.AudioPlaybackService;
import com.cylevel.youchat.messenger.data.stanzaFactory.StanzaBase;
import com.cylevel.youchat.view.AudioPlayerView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Voice notes against this project's servers: recorded through the chat screen's voice button,
 * uploaded and received by the partner, a plain XMPP client standing for the other phone.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    /** As in ChatTest: the chat screen's player service isn't reached under Robolectric. */
    @Before
    public void leavePlaybackServiceUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring AudioPlaybackService unbindable makes the screen's bindService call to it fail
        // under Robolectric instead of connecting.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
        // RECORD_AUDIO is granted before every test; voiceNoteGoesToThePartner denies it again so
        // it can walk through the permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void voiceNoteGoesToThePartner() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        // The list fills as chat messages arrive on the friend's connection, so the assertions
        // below read it only after waitFor has seen it non-empty.
        final List<Message> received = ChatTest.chatsReceivedBy(phone);

        ActivityController<PrivateChatActivity> screen = ChatTest.openChat(friend);
        final Activity chat = screen.get();
        View voice = chat.findViewById(R.id.sendButton);
        // the first press asks for the microphone, which is allowed
        Application app = RuntimeEnvironment.getApplication();
        // Denying the permission first makes the first press take the permission-request path
        // rather than start a recording.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        long asked = SystemClock.uptimeMillis();
        // A down and an up at the same instant make a tap; the permission request it raises is
        // then read back from the activity's shadow.
        voice.dispatchTouchEvent(MotionEvent.obtain(asked, asked, MotionEvent.ACTION_DOWN, 10, 10, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(asked, asked, MotionEvent.ACTION_UP, 10, 10, 0));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(chat).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric shows no system dialog, so the grant is delivered by calling the activity's
        // callback with the same request code and permissions that it asked for.
        chat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        // This second press is held: the down event is dispatched now, and the up event only after
        // the main looper has run for 2500 ms.
        long down = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // two seconds held: past the countdown's first tick
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // the microphone is a device: a short recording stands at the recorder's output path
        String path = recordedPath(voice);
        // adts(20) is 20 frames of 13 bytes each, so 260 bytes are written as the recording's
        // content. They are written before the release, so the file is in place when the up event
        // arrives.
        java.nio.file.Files.write(new File(path).toPath(), adts(20));
        long up = SystemClock.uptimeMillis();
        // The up event keeps down as its downTime, so the gesture reads as a single press lasting
        // from down to up.
        voice.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));

        TestSession.waitFor("the voice note at the partner", () -> !received.isEmpty());
        // The first chat message the partner received carries the note in the yc data extension,
        // and the first item of its media list is the voice note.
        MediaPayload sent = ((DataExtension) received.get(0).getExtension("yc", "urn:yc:message:data")).getMediaList().get(0);
        // Media type 5 is the same type the second test writes into its voice-note stanza.
        assertEquals(5, sent.getType());
        assertTrue(sent.getUrl().startsWith("https://media.messenger.example/"));
        // the sender's own copy keeps the uploaded url
        TestSession.waitFor("the url stored", () -> sent.getUrl().equals(com.cylevel.youchat.realmthread.RealmThreads.getMainThread().execute(realm ->
                realm.where(com.cylevel.youchat.message.MessagePart.class).equalTo("partId", sent.getId()).findFirst().getCaption())));
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    @Test
    public void receivedVoiceNoteDownloadsAndPlays() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        final List<Message> received = ChatTest.chatsReceivedBy(phone);
        // the recording put on the media server by the app, as a file sent to the partner
        File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.aac");
        java.nio.file.Files.write(recording.toPath(), adts(20));
        ActivityController<PrivateChatActivity> screen = ChatTest.openChat(friend);
        final Activity chat = screen.get();
        ChatTest.sendFile(chat, recording);
        TestSession.waitFor("the file at the partner", () -> !received.isEmpty());
        // The partner takes the uploaded file's URL from the caption of the file attachment in the
        // received data extension.
        final String url = ((DataExtension) received.get(0).getExtension("yc", DataExtension.NAMESPACE)).getFileAttachment().getCaption();

        // the partner sends it back as a voice note, as the other phone's app writes one
        final String mediaId = UUID.randomUUID().toString();
        // The message is addressed to the owner's jid as a chat, so it arrives in the private chat
        // that is already open.
        Message note = new Message(self.jid(), Message.Type.chat);
        // An anonymous StanzaBase supplies the body through buildBody: one media item with a fresh
        // uid, type 5 and the URL just received, so the app downloads that file under mediaId.
        note.addExtension(new StanzaBase(UUID.randomUUID().toString(), new Date(), 0) {
            @Override
            protected CharSequence buildBody() {
                return "<media><item uid='" + mediaId + "' type='5' url='" + url + "'/></media>";
            }
        });
        phone.sendStanza(note);
        final View list = chat.findViewById(R.id.recycler_container);
        // This is polled because the stanza arrives over the network; the AudioPlayerView must be
        // found under the list and must also be shown.
        TestSession.waitFor("the voice note's player", () -> ChatTest.find(list, AudioPlayerView.class) != null
                && ChatTest.find(list, AudioPlayerView.class).isShown());
        // The cache holder maps the media uid to a local file path, and the bytes at that path
        // must equal the 260 bytes uploaded earlier.
        String downloaded = app.storage.CacheDirsHolder.getInstance().getFilePath(mediaId);
        assertTrue(java.util.Arrays.equals(adts(20), java.nio.file.Files.readAllBytes(new File(downloaded).toPath())));

        // the phone's decoder reads a one-second note
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayerView player = ChatTest.find(list, AudioPlayerView.class);
        player.findViewById(R.id.imageButton).performClick();
        assertTrue(player.findViewById(R.id.seekBar).isEnabled());
        screen.pause().stop().destroy();
        phone.disconnect();
    }

    /** The output path of the chat screen's recorder. */
    private static String recordedPath(View button) throws Exception {
        // getDeclaredField looks only at the class itself, so the fields "listener" on the
        // button's class and "recorder" on the listener's class must be declared there under
        // exactly these names, or NoSuchFieldException is thrown.
        java.lang.reflect.Field listener = button.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        Object recording = listener.get(button);
        java.lang.reflect.Field recorder = recording.getClass().getDeclaredField("recorder");
        recorder.setAccessible(true);
        // The recorder's shadow reports the path that was passed to setOutputFile.
        return shadowOf((MediaRecorder) recorder.get(recording)).getOutputPath();
    }

    /** Silent AAC frames in ADTS, 44.1 kHz mono: a valid short audio file. */
    private static byte[] adts(int frames) {
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) 0x40, (byte) 0x01, (byte) 0x7F, (byte) 0xFC,
                0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        // The single frame is copied frames times, end to end, so adts(20) returns 20 × 13 = 260
        // bytes and adts(0) returns an empty array.
        byte[] all = new byte[frame.length * frames];
        for (int i = 0; i < frames; i++) System.arraycopy(frame, 0, all, i * frame.length, frame.length);
        return all;
    }
}
