/*
 * Drives favourites end to end under Robolectric. A fresh partner is made a contact, and its plain
 * XMPP connection sends a message or a picture into the open private chat. The test long-clicks
 * that item and picks the add-to-favourites entry in its menu, then opens the favourites screen
 * and waits for the entry to appear. The text case then deletes the entry through its context menu
 * and a confirmation, and checks both the server's REST listing and the screen. The photo case
 * taps the entry and builds the preview from the intent that the tap fires.
 */
package com.cylevel.youchat.favorites;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.ChatTest;
import com.cylevel.youchat.chat.PrivateChatActivity;
import com.cylevel.youchat.chat.audioplayer.AudioPlaybackService;
import com.cylevel.youchat.favorites.view.FavoritesActivity;
import com.cylevel.youchat.favorites.view.ImagePreviewActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favourites against this project's REST stand-in: a message received in a chat is saved from its
 * menu, the favourites screen lists it, and its context menu removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void messageIsSavedListedAndRemoved() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        // The random suffix makes the text unique to this run, so find and serverFavorite match
        // only this run's message.
        String text = "Keep this one " + UUID.randomUUID().toString().substring(0, 8);

        // the chat's audio player is left unbound, as when its service can't be reached
        Application app = RuntimeEnvironment.getApplication();
        // declareComponentUnbindable makes a bind to the playback service fail, so the chat runs
        // without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the message arrives.
        ActivityController<PrivateChatActivity> chat = Robolectric.buildActivity(PrivateChatActivity.class,
                PrivateChatActivity.createIntent(app, friend.jid())).setup();
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        // The stanza is parsed from raw XML so it carries the app's own extensions: the data
        // element, with a random uid and the send time in milliseconds, and the text element
        // repeating the body.
        phone.sendStanza(PacketParserUtils.parseStanza("<message to='" + self.jid() + "' id='f1' type='chat'>"
                + "<body>" + text + "</body><yc xmlns='urn:yc:message:data'><info uid='" + UUID.randomUUID()
                + "' sent='" + System.currentTimeMillis() + "'/></yc><text xmlns='urn:yc:msg:txt:0'>" + text + "</text></message>"));
        // The message arrives asynchronously over XMPP, so the condition is polled until a view
        // with the text appears.
        TestSession.waitFor("the message in the chat", () -> find(chat.get(), text) != null);

        // the message's menu saves it
        View row = find(chat.get(), text);
        while (!row.isLongClickable() && row.getParent() instanceof View) row = (View) row.getParent();
        // The loop above climbs from the text view to the nearest long-clickable ancestor, or to
        // the topmost View parent if none is; the long click opens the message menu as a
        // PopupWindow.
        row.performLongClick();
        // The menu is the latest popup that Robolectric recorded, so no other popup may open
        // between the long click and this read.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        clickItem(list(popup.getContentView()), chat.get().getString(R.string.action_add_to_favorites));
        // Saving reaches the server asynchronously, so the REST listing is polled before the
        // partner's connection is closed.
        TestSession.waitFor("the favourite on the server", () -> serverFavorite(self, text) != null);
        phone.disconnect();

        // the favourites screen lists it
        ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class).setup();
        // The favourites screen loads its list on its own, so the entry is awaited rather than
        // read at once.
        TestSession.waitFor("the favourite in the list", () -> find(favorites.get(), text) != null);

        // its context menu removes it, after the confirmation
        View item = find(favorites.get(), text);
        while (!item.isLongClickable() && item.getParent() instanceof View) item = (View) item.getParent();
        item.performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Here the context menu is a Dialog, not a popup, so its ListView is searched for under
        // the dialog window's decor view.
        clickItem(list(menu.getWindow().getDecorView()), favorites.get().getString(R.string.action_delete));
        // Delete opens a confirmation, which is now the latest dialog; the cast fails if that
        // dialog is not an AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is checked on the server first and then in the list, because the list
        // refreshes asynchronously.
        TestSession.waitFor("the favourite gone from the server", () -> serverFavorite(self, text) == null);
        TestSession.waitFor("the favourite gone from the list", () -> find(favorites.get(), text) == null);
    }

    @Test
    public void photoSavedOpensItsPreview() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        TestSession.makeContacts(self, friend);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlaybackService.class));
        ActivityController<PrivateChatActivity> chat = Robolectric.buildActivity(PrivateChatActivity.class,
                PrivateChatActivity.createIntent(app, friend.jid())).setup();
        // a picture from the partner, put on the media server first
        XMPPTCPConnection phone = TestAccounts.connect(friend);
        // TestAccounts.upload stores the JPEG as the partner, and the url field of its JSON reply
        // is what the picture stanza points at.
        phone.sendStanza(ChatTest.picture(self, TestAccounts.upload(friend, "image", "sea.jpg", "image/jpeg", ChatTest.jpeg()).getString("url")));
        final android.view.ViewGroup rows = chat.get().findViewById(R.id.recycler_container);
        // A picture has no text to search for, so the test waits until the recycler holds exactly
        // one row.
        TestSession.waitFor("the picture in the chat", () -> rows.getChildCount() == 1);

        // its menu saves it; the favourites screen lists it, and a tap opens its preview
        rows.getChildAt(0).performLongClick();
        // Unlike the text case, nothing waits on the server here; the wait on the favourites list
        // covers the save.
        clickItem(list(shadowOf(app).getLatestPopupWindow().getContentView()), chat.get().getString(R.string.action_add_to_favorites));
        phone.disconnect();
        ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class).setup();
        // Image favourites show the favorites_image label instead of message text, so find
        // searches for that label.
        final String image = favorites.get().getString(R.string.favorites_image);
        TestSession.waitFor("the photo in the favourites", () -> find(favorites.get(), image) != null);
        View item = find(favorites.get(), image);
        while (!item.isClickable() && item.getParent() instanceof View) item = (View) item.getParent();
        // The loop above climbs to the nearest clickable ancestor before the tap.
        item.performClick();
        // Robolectric only records started activities, so the intent fired by the favourites
        // screen is taken from its shadow and built into the preview; if the preview is not
        // finishing after setup, it accepted that intent.
        Activity preview = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(favorites.get()).getNextStartedActivity()).setup().get();
        assertFalse(preview.isFinishing());
    }

    /**
     * Searches the whole window's view tree for views whose text contains the string,
     * case-insensitively, and returns the first in traversal order or null; the waits poll on that
     * null.
     */
    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Depth-first: it returns the view itself if it is a ListView, otherwise the first ListView
     * found under its children in order, or null.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the menu entry with the title, as a tap on it does. */
    private static void clickItem(ListView items, String title) {
        // Each adapter item's string form is compared with the title, so the items must render as
        // their titles; only the first match is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // performItemClick with a freshly built row view fires the list's item-click
                // listener as a tap would.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The member's favourite with the text, as the server lists it, or null. */
    private static JSONObject serverFavorite(TestAccounts.Member member, String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.messenger.example/v3/user/services/favorites").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + TestAccounts.token(member));
        try (InputStream in = connection.getInputStream()) {
            // With the \\A delimiter, Scanner returns the whole body as one token; the reply must
            // hold data.items, an array of objects.
            JSONArray items = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // The first item whose text field matches exactly is returned; optString gives an
                // empty string for an item without text, so it never matches this non-empty text.
                if (text.equals(items.getJSONObject(i).optString("text"))) return items.getJSONObject(i);
            }
        }
        return null;
    }
}
