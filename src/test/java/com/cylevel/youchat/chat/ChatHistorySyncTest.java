/*
 * Checks that text messages a contact sent before the app's main screen opened appear after login,
 * first in the chat list and then in the conversation, in the order they were sent.
 */
package com.cylevel.youchat.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.audioplayer.AudioPlaybackService;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * History sync after login, in a process of its own: messages sent while the phone was offline
 * come in through the history the REST stand-in reads from the server's archive.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistorySyncTest {

    @Test
    public void historySyncsAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes binding to the audio playback service report failure instead of
        // reaching a service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
        TestAccounts.Member self = TestSession.loggedIn();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        // The friend sends both messages from its own connection and disconnects before the main
        // screen is built, so both are already sent when the app's screens load.
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        phone.sendStanza(ChatTest.text(self, "first of two"));
        phone.sendStanza(ChatTest.text(self, "missed you"));
        phone.disconnect();

        ActivityController<MainChatActivity> main = Robolectric.buildActivity(MainChatActivity.class).setup();
        final View window = main.get().getWindow().getDecorView();
        TestSession.waitFor("the missed message in the chat list", () -> ChatTest.shows(window, "missed you"));

        // opened from the list, the conversation shows both synced messages, oldest first
        ChatTest.rowShowing(ChatTest.find(window, RecyclerView.class), "missed you").performClick();
        // Clicking the row starts the private chat, and its intent is used to build that screen.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        final View chat = Robolectric.buildActivity(PrivateChatActivity.class, open).setup().get().findViewById(R.id.recycler_container);
        TestSession.waitFor("the synced messages in the chat", () -> ChatTest.shows(chat, "missed you") && ChatTest.shows(chat, "first of two"));
        ViewGroup list = (ViewGroup) chat;
        // Both rows are children of the same list, so a smaller child index means the row is shown
        // earlier.
        assertTrue(list.indexOfChild(ChatTest.rowShowing(list, "first of two")) < list.indexOfChild(ChatTest.rowShowing(list, "missed you")));
        main.pause().stop().destroy();
    }
}
