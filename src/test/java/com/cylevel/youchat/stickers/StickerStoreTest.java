/*
 * Drives the sticker store end to end under Robolectric, with a second account's XMPP connection
 * collecting chat messages as the partner's phone. Robolectric starts no activity on its own, so
 * each screen is built from the intent the screen before it started: the chat's sticker panel,
 * then the store's categories, the category's collections, and one collection's page. After the
 * download the same chat controller is restarted so its panel can show the new collection, and the
 * test taps that collection's first sticker. The test then reads the first message the partner
 * received. Three helpers find a view by its text, click the nearest clickable ancestor, and
 * search the view tree for a shown grid.
 */
package com.cylevel.youchat.stickers;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.chat.PrivateChatActivity;
import com.cylevel.youchat.chat.audioplayer.AudioPlaybackService;
import com.cylevel.youchat.chat.stickers.StickerStoreCategoriesActivity;
import com.cylevel.youchat.chat.stickers.StickersStoreActivity;
import com.cylevel.youchat.chat.stickers.StickersViewActivity;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker store against this project's REST stand-in, opened from a chat's sticker panel:
 * a category, a collection in it, its download, and one of its stickers sent to the partner.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {

    @Test
    public void collectionIsBrowsedDownloadedAndAStickerSent() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        // A copy-on-write list, because the async listener adds on Smack's thread while the test
        // thread polls and reads it.
        final List<Message> received = new CopyOnWriteArrayList<>();
        phone.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The cast holds because the CHAT filter passes only message stanzas.
                received.add((Message) packet);
            }
        }, MessageTypeFilter.CHAT);

        // the chat's audio player is left unbound, as when its service can't be reached
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then fails any bind to this service, so the chat opens without its audio
        // player.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
        ActivityController<PrivateChatActivity> chat = Robolectric.buildActivity(PrivateChatActivity.class,
                PrivateChatActivity.createIntent(app, friend.jid())).setup();
        chat.get().findViewById(R.id.emojicon_button).performClick();
        // The panel fills asynchronously, so waitFor polls until a view with the "+" text exists.
        TestSession.waitFor("the sticker panel", () -> find(chat.get(), "+") != null);
        click(chat.get(), "+");
        Intent next = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(StickerStoreCategoriesActivity.class.getName(), next.getComponent().getClassName());
        // The chat is paused and stopped, not destroyed, so restart().resume() can bring the same
        // screen back later.
        chat.pause().stop();

        // the store's categories, then the collections of one
        Activity categories = Robolectric.buildActivity(StickerStoreCategoriesActivity.class, next).setup().get();
        TestSession.waitFor("the categories", () -> find(categories, "Circles") != null);
        click(categories, "Circles");
        next = shadowOf(categories).getNextStartedActivity();
        assertEquals(StickersStoreActivity.class.getName(), next.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StickersStoreActivity.class, next).setup().get();
        TestSession.waitFor("the collections", () -> find(store, "Set 2") != null);
        click(store, "Set 2");
        next = shadowOf(store).getNextStartedActivity();
        assertEquals(StickersViewActivity.class.getName(), next.getComponent().getClassName());

        // the collection's page downloads it
        Activity collection = Robolectric.buildActivity(StickersViewActivity.class, next).setup().get();
        collection.findViewById(R.id.download_button).performClick();
        TestSession.waitFor("the download", () -> collection.findViewById(R.id.downloaded_check).getVisibility() == View.VISIBLE);
        // The file in app storage shows that the collection's resources were actually written, not
        // only that the check mark turned visible.
        assertTrue(new File(collection.getFilesDir(), "stickers/2/resources/2_1").isFile());

        // back in the chat the panel has the collection; its first sticker goes to the partner
        chat.restart().resume();
        TestSession.waitFor("the collection's tab", () -> find(chat.get(), "https://api.messenger.example/v2/user/stickers/image/2/icon") != null);
        click(chat.get(), "https://api.messenger.example/v2/user/stickers/image/2/icon");
        TestSession.waitFor("the sticker grid", () -> grid(chat.get().getWindow().getDecorView()) != null);
        GridView grid = grid(chat.get().getWindow().getDecorView());
        // Passing position 0 and id 0 with the adapter's own view fires the grid's item listener
        // as a tap on the first sticker would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        TestSession.waitFor("the sticker at the partner", () -> !received.isEmpty());
        // the other phone reads it with the same app
        DataExtension data = received.get(0).getExtension(DataExtension.ELEMENT, DataExtension.NAMESPACE);
        // The code is the same name as the resource file checked after the download.
        assertEquals("2_1", data.getEmoji().getCode());
        phone.disconnect();
    }

    /**
     * For text views the match is a case-insensitive substring, so the first hit in tree order is
     * returned, and null means nothing matched.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks the view showing the text, or the list row holding it. */
    private static void click(Activity activity, String text) {
        // The callers wait for the text first, because a null view here would throw.
        View view = find(activity, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    private static GridView grid(View view) {
        // isShown skips grids in hidden pages. The search is depth-first in child order, so the
        // first visible grid wins.
        if (view instanceof GridView && view.isShown()) return (GridView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
