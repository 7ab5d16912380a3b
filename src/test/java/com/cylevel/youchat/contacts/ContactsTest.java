/*
 * Exercises contacts against live servers, each test starting from TestSession's owner plus fresh
 * accounts whose other phone is a Smack XMPPTCPConnection with a vCard nickname. The tests drive
 * real activities under Robolectric: search, QR scan, profile view, privacy list, phone book
 * matching, and profile setup and editing. They then poll with TestSession.waitFor, either on the
 * app's views through shown or on server state read back through Smack: rosters, vCards, presence
 * and the default privacy list. Names carry a random suffix so the checks match only accounts made
 * in this run. PhoneBook serves one fixed contact, taken from static fields set before it is
 * registered.
 */
package com.cylevel.youchat.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.add_contact.MobileContactsActivity;
import com.cylevel.youchat.chat.add_contact.QRScanMember;
import com.cylevel.youchat.chat.add_contact.SearchUserActivity;
import com.cylevel.youchat.privacy.PrivacyListsActivity;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.setup.ProfileEditActivity;
import com.cylevel.youchat.setup.ProfileSetupActivity;
import com.cylevel.youchat.setup.editprofile.TabletEditProfileActivity;
import com.cylevel.youchat.util.CropImageActivity;
import com.cylevel.youchat.util.CryptUtil;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Contacts, friend requests, search and contact profiles, from the app's start against this
 * project's servers; the other person's phone is a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static String unique(String name) {
        // The first six characters of a random UUID are appended after a space, for example "Fiona
        // 3f2a9c".
        return name + " " + UUID.randomUUID().toString().substring(0, 6);
    }

    /** The other person's phone, logged in, with their name in their vCard. */
    private static XMPPTCPConnection phoneOf(TestAccounts.Member member, String nickname) throws Exception {
        // The saved vCard holds only the nickname, and that nickname is the text the app's lists
        // and profiles are checked for.
        XMPPTCPConnection phone = TestAccounts.connect(member);
        VCard card = new VCard();
        card.setNickName(nickname);
        VCardManager.getInstanceFor(phone).saveVCard(card);
        return phone;
    }

    /** The texts of one view id in the rows a list shows. */
    private static String shown(View root, int listId, int textId) {
        RecyclerView list = root.findViewById(listId);
        StringBuilder texts = new StringBuilder();
        // The null check on list lets waitFor poll before the list exists; only rows currently
        // laid out as children are read, so rows that have not been laid out yet are not seen.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Rows without the text view are skipped, and the texts are joined with newlines so
            // that callers can test the result with contains.
            if (text != null) texts.append(text.getText()).append('\n');
        }
        return texts.toString();
    }

    private static void contactListShows(String name) throws Exception {
        // Page index 2 is the contact list; a new activity is built on every call, so it loads the
        // roster as it stands at that moment.
        Intent page = MainChatActivity.createIntentForPage(RuntimeEnvironment.getApplication(), 2);
        final Activity activity = Robolectric.buildActivity(MainChatActivity.class, page).setup().get();
        final View root = activity.getWindow().getDecorView();
        try {
            TestSession.waitFor(name + " in the contact list",
                    () -> shown(root, R.id.contacts_list, R.id.content).contains(name));
        } finally {
            // finish runs in finally, so the activity is closed even when waitFor fails with an
            // AssertionError.
            activity.finish();
        }
    }

    @Test
    public void contactsListShowsTheRoster() throws Exception {
        TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        String name = unique("Fiona");
        XMPPTCPConnection friendsPhone = phoneOf(friend, name);
        // The vCard with the nickname is saved before the two accounts are made contacts.
        TestSession.makeContacts(owner, friend);

        contactListShows(name);
        friendsPhone.disconnect();
    }

    @Test
    public void userIsFoundBySearchAndByMemberId() throws Exception {
        TestSession.owner();
        TestAccounts.Member someone = TestAccounts.create();
        String name = unique("Samuel");
        XMPPTCPConnection phone = phoneOf(someone, name);

        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit_text)).setText(name);
        // Clicking the search icon runs the search on the typed text; the results list is
        // R.id.recyclerview, with each name in R.id.name.
        search.findViewById(R.id.search_image_view).performClick();
        final View results = search.getWindow().getDecorView();
        TestSession.waitFor("the search result", () -> shown(results, R.id.recyclerview, R.id.name).contains(name));

        // the member id as the own profile's QR code carries it, handed over as the camera would
        QRScanMember scan = Robolectric.buildActivity(QRScanMember.class).setup().get();
        // The member id is encrypted with CryptUtil and handed to handleResult as a QR_CODE Result
        // with no raw bytes or result points, as a camera decoder would deliver it.
        String code = new CryptUtil().encrypt(someone.memberId, "QR_CODE_KEY_PLACEHOLDER", "QR_CODE_IV_PLACEHOLDER");
        scan.handleResult(new com.google.zxing.Result(code, null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        final TextView nickname = scan.findViewById(R.id.user_nickname);
        // The check passes only once the scanned member's nickname is shown and the add-friend
        // button is visible.
        TestSession.waitFor("the scanned member", () -> name.equals(nickname.getText().toString())
                && scan.findViewById(R.id.add_friend).getVisibility() == View.VISIBLE);
        phone.disconnect();
    }

    @Test
    public void friendRequestIsAcceptedAndTheContactAppears() throws Exception {
        final TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        String name = unique("Greta");
        final XMPPTCPConnection friendsPhone = phoneOf(friend, name);
        // In manual mode the friend's Smack roster does not answer subscribe requests on its own,
        // so the listener below is what replies.
        Roster.getInstanceFor(friendsPhone).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // the friend accepts the request and asks back, as the other client's user does
        friendsPhone.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                Presence presence = (Presence) stanza;
                // Only subscribe presences whose from starts with the owner's jid are answered,
                // and startsWith also accepts a full jid that carries a resource.
                if (presence.getType() != Presence.Type.subscribe || !presence.getFrom().startsWith(owner.jid())) return;
                try {
                    // A subscribed reply accepts the owner's request, and a subscribe back asks
                    // for the reverse direction, so the subscription can become mutual.
                    Presence accept = new Presence(Presence.Type.subscribed);
                    accept.setTo(owner.jid());
                    friendsPhone.sendStanza(accept);
                    Presence ask = new Presence(Presence.Type.subscribe);
                    ask.setTo(owner.jid());
                    friendsPhone.sendStanza(ask);
                } catch (Exception e) {
                    // Any exception from sending is wrapped unchecked, because processPacket here
                    // declares no checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        }, new StanzaTypeFilter(Presence.class));

        // The profile screen takes the contact's jid under the "extra.username" extra.
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ProfileViewActivity.class)
                .putExtra("extra.username", friend.jid());
        ProfileViewActivity activity = Robolectric.buildActivity(ProfileViewActivity.class, profile).setup().get();
        // The add-friend menu item starts the request; contactListShows then waits for the
        // friend's nickname to appear in a freshly built contact list.
        shadowOf(activity).clickMenuItem(R.id.add_friend);
        activity.finish();

        contactListShows(name);
        friendsPhone.disconnect();
    }

    @Test
    public void contactsProfileShowsNameAndStatus() throws Exception {
        TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        String name = unique("Paula");
        XMPPTCPConnection friendsPhone = phoneOf(friend, name);
        TestSession.makeContacts(owner, friend);
        // An available presence with status "On holiday", priority 0 and mode available, sent from
        // the friend's connection.
        Presence status = new Presence(Presence.Type.available, "On holiday", 0, Presence.Mode.available);
        friendsPhone.sendStanza(status);

        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ProfileViewActivity.class)
                .putExtra("extra.username", friend.jid());
        ProfileViewActivity activity = Robolectric.buildActivity(ProfileViewActivity.class, profile).setup().get();
        final TextView nickname = activity.findViewById(R.id.nickname);
        final TextView shownStatus = activity.findViewById(R.id.status);
        // Both the name and the status must match, and the status view must also be visible.
        TestSession.waitFor("the contact's name and status", () -> name.equals(nickname.getText().toString())
                && "On holiday".equals(shownStatus.getText().toString()) && shownStatus.isShown());
        friendsPhone.disconnect();
    }

    @Test
    public void userIsBlockedAndUnblocked() throws Exception {
        TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member pest = TestAccounts.create();
        String name = unique("Peter");
        XMPPTCPConnection pestsPhone = phoneOf(pest, name);
        TestSession.makeContacts(owner, pest);
        // the owner's list as the server keeps it, read by a second client of the owner
        XMPPTCPConnection ownersTablet = TestAccounts.connect(owner);
        final PrivacyListManager serverLists = PrivacyListManager.getInstanceFor(ownersTablet);

        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ProfileViewActivity.class)
                .putExtra("extra.username", pest.jid());
        ProfileViewActivity activity = Robolectric.buildActivity(ProfileViewActivity.class, profile).setup().get();
        // Block is clicked only after the privacy component's empty-state value is TRUE.
        TestSession.waitFor("the privacy list loaded", () -> PrivacyProvider.provideComponent().getState().getEmptyState().getValue() == Boolean.TRUE);
        shadowOf(activity).clickMenuItem(R.id.action_block);
        // The activity is finished only after the deny rule has appeared on the server.
        TestSession.waitFor("the deny rule on the server", () -> denies(serverLists, pest.jid()));
        activity.finish();

        PrivacyListsActivity blockedList = Robolectric.buildActivity(PrivacyListsActivity.class).setup().get();
        final View root = blockedList.getWindow().getDecorView();
        TestSession.waitFor("the blocked user in the list", () -> shown(root, R.id.black_list_recycler_view, R.id.black_list_item_text).contains(name));
        RecyclerView list = root.findViewById(R.id.black_list_recycler_view);
        // The first row's delete view is polled until it is enabled and only then clicked to
        // unblock the user.
        TestSession.waitFor("unblocking enabled", () -> list.getChildAt(0).findViewById(R.id.black_list_item_delete_view).isEnabled());
        list.getChildAt(0).findViewById(R.id.black_list_item_delete_view).performClick();
        TestSession.waitFor("the deny rule gone", () -> !denies(serverLists, pest.jid()));
        ownersTablet.disconnect();
        pestsPhone.disconnect();
    }

    private static boolean denies(PrivacyListManager lists, String jid) throws Exception {
        // Looks through the server's list named "default" for a jid-type item with exactly this
        // jid and allow false; any other item type, a different value or an allow rule does not
        // count.
        for (PrivacyItem item : lists.getPrivacyList("default").getItems()) {
            if (item.getType() == PrivacyItem.Type.jid && jid.equals(item.getValue()) && !item.isAllow()) return true;
        }
        return false;
    }

    /** The phone book as the device's contacts provider serves it: one person with an e-mail address. */
    public static class PhoneBook extends ContentProvider {
        /**
         * These fields are static because Robolectric creates the provider itself; the test sets
         * them before registering it.
         */
        static String name;
        static String email;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI with a single path segment gets one row with _ID 1, and every other URI gets
            // one data row.
            if (uri.getPathSegments().size() == 1) {
                MatrixCursor contacts = new MatrixCursor(new String[] {BaseColumns._ID});
                contacts.addRow(new Object[] {1L});
                return contacts;
            }
            // The data row follows the caller's projection: MIMETYPE is always the e-mail item
            // type, DISPLAY_NAME is name, Email.DATA is email, and any other requested column
            // stays null.
            MatrixCursor rows = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (ContactsContract.Data.MIMETYPE.equals(projection[i])) row[i] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                if (ContactsContract.Data.DISPLAY_NAME.equals(projection[i])) row[i] = name;
                if (ContactsContract.CommonDataKinds.Email.DATA.equals(projection[i])) row[i] = email;
            }
            rows.addRow(row);
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: insert returns null, and delete and update report 0 rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneBookContactsAreMatchedAndAdded() throws Exception {
        TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member neighbour = TestAccounts.create();
        String name = unique("Nora");
        XMPPTCPConnection phone = phoneOf(neighbour, name);
        Roster neighboursRoster = Roster.getInstanceFor(phone);
        neighboursRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        BlockingQueue<Stanza> requests = new LinkedBlockingQueue<>();
        // Only subscribe presences are queued, so requests fills when the owner's friend request
        // reaches the neighbour.
        phone.addAsyncStanzaListener(requests::add,
                stanza -> stanza instanceof Presence && ((Presence) stanza).getType() == Presence.Type.subscribe);
        PhoneBook.name = "Nora from next door";
        PhoneBook.email = neighbour.email;
        // PhoneBook is registered under the contacts authority, so the activity's contacts queries
        // reach it; READ_CONTACTS is granted before the activity is built.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        MobileContactsActivity activity = Robolectric.buildActivity(MobileContactsActivity.class).setup().get();
        // The phone book's only e-mail is the neighbour's address, so the neighbour's nickname is
        // the row the test waits for after the refresh.
        shadowOf(activity).clickMenuItem(R.id.action_refresh_contacts);
        final View root = activity.getWindow().getDecorView();
        TestSession.waitFor("the matched member", () -> shown(root, R.id.contacts_list, R.id.content).contains(name));
        RecyclerView list = root.findViewById(R.id.contacts_list);
        // The first row is expected to be the matched neighbour, and its add button is the one
        // clicked.
        list.getChildAt(0).findViewById(R.id.add_contact_button).performClick();
        activity.finish();

        // the neighbour accepts the request, and once the contact is in the list, asks back
        TestSession.waitFor("the friend request", () -> !requests.isEmpty());
        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(owner.jid());
        phone.sendStanza(accept);
        contactListShows(name);
        Presence ask = new Presence(Presence.Type.subscribe);
        ask.setTo(owner.jid());
        phone.sendStanza(ask);
        // The owner's roster is read from the app's own XMPP connection, which
        // XmppConnectionHolder returns for the owner's member id and access token.
        Roster ownersRoster = Roster.getInstanceFor(XmppConnectionHolder.getManager(owner.memberId, owner.accessToken).getConnection());
        // Each side must list the other with subscription type both.
        TestSession.waitFor("both rosters at both", () -> neighboursRoster.getEntry(owner.jid()) != null
                && neighboursRoster.getEntry(owner.jid()).getType() == RosterPacket.ItemType.both
                && ownersRoster.getEntry(neighbour.jid()).getType() == RosterPacket.ItemType.both);
        phone.disconnect();
    }

    /** For what goes through a worker and the servers: the picture's upload, then the vCard. */
    private static void waitLonger(String what, TestSession.Condition condition) throws Exception {
        // waitFor is called up to four times, for i = 0 to 3. Three timeouts followed by a success
        // return normally, a fourth timeout is rethrown, and any other exception ends the loop at
        // once.
        for (int i = 0; ; i++) {
            try {
                TestSession.waitFor(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
    }

    @Test
    public void ownProfileIsSetUpAndEdited() throws Exception {
        TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member friend = TestAccounts.create();
        XMPPTCPConnection friendsPhone = phoneOf(friend, unique("Fred"));
        TestSession.makeContacts(owner, friend);
        final VCardManager cards = VCardManager.getInstanceFor(friendsPhone);
        final Roster friendsRoster = Roster.getInstanceFor(friendsPhone);
        String name = unique("Olivia");
        // These permissions are granted before the setup screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);

        // set up: name, status and a picture from the gallery, cropped
        ProfileSetupActivity setup = Robolectric.buildActivity(ProfileSetupActivity.class).setup().get();
        final EditText setupName = setup.findViewById(R.id.username);
        // the screen first fills in the name the server has, the fields locked meanwhile
        TestSession.waitFor("the name field ready", setupName::isEnabled);
        setupName.setText(name);
        ((EditText) setup.findViewById(R.id.status)).setText("Out fishing");
        setup.findViewById(R.id.photoFab).performClick();
        // The photo button's gallery intent is captured and answered with a file URI pointing at a
        // 64 × 64 PNG written to the cache directory.
        Intent gallery = shadowOf(setup).getNextStartedActivityForResult().intent;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(setup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The gallery result must make the setup screen start the crop screen for a result, and
        // that intent is used to build CropImageActivity directly.
        Intent cropping = shadowOf(setup).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        TestSession.waitFor("the picture in the crop screen", () -> crop.findViewById(R.id.btn_crop).isEnabled());
        crop.findViewById(R.id.btn_crop).performClick();
        TestSession.waitFor("the cropped picture", crop::isFinishing);
        // The crop screen's result code and intent are handed back to the setup screen as the
        // result of its cropping request.
        shadowOf(setup).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(setup).clickMenuItem(R.id.action_save);

        // On each poll the friend's connection loads the owner's vCard afresh.
        waitLonger("the own name on the server", () -> name.equals(cards.loadVCard(owner.jid()).getNickName()));
        waitLonger("the own picture on the server", () -> cards.loadVCard(owner.jid()).getAvatar() != null);
        // The status reaches the friend as presence in its roster, not in the vCard.
        TestSession.waitFor("the status", () -> friendsRoster.getPresence(owner.jid()) != null
                && "Out fishing".equals(friendsRoster.getPresence(owner.jid()).getStatus()));

        // edited: a new name
        String newName = unique("Olive");
        TabletEditProfileActivity edit = Robolectric.buildActivity(TabletEditProfileActivity.class).setup().get();
        final EditText username = edit.findViewById(R.id.username);
        // The test waits for the edit screen to show the name saved above before typing over it.
        TestSession.waitFor("the stored name", () -> name.equals(username.getText().toString()));
        username.setText(newName);
        Toolbar toolbar = edit.findViewById(R.id.tablet_edit_profile_toolbar);
        // Save sits in this screen's own toolbar menu, so it is triggered through that menu rather
        // than through the activity's options menu.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        waitLonger("the new name on the server", () -> newName.equals(cards.loadVCard(owner.jid()).getNickName()));
        friendsPhone.disconnect();
    }

    @Test
    public void profileIsEditedFromThePhonesMePage() throws Exception {
        TestAccounts.Member owner = TestSession.loggedIn();
        TestAccounts.Member friend = TestAccounts.create();
        XMPPTCPConnection friendsPhone = phoneOf(friend, unique("Fred"));
        TestSession.makeContacts(owner, friend);
        final VCardManager cards = VCardManager.getInstanceFor(friendsPhone);
        final Roster friendsRoster = Roster.getInstanceFor(friendsPhone);

        // Page index 3 is the Me page, whose profile_edit row must start ProfileEditActivity.
        Intent page = MainChatActivity.createIntentForPage(RuntimeEnvironment.getApplication(), 3);
        MainChatActivity main = Robolectric.buildActivity(MainChatActivity.class, page).setup().get();
        main.findViewById(R.id.profile_edit).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), next.getComponent().getClassName());
        // held sideways the form scrolls; a slight scroll keeps the avatar, and the photo button, in view
        RuntimeEnvironment.setQualifiers("+land");
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, next).setup().get();
        TestSession.scrollSlightly(edit.findViewById(R.id.scrollView));
        org.junit.Assert.assertTrue(edit.findViewById(R.id.photoFab).isShown());
        RuntimeEnvironment.setQualifiers("+port");
        // the screen fills in the stored name from the realm thread first
        RealmThreads.getChatThread().execute(realm -> null);
        ShadowLooper.idleMainLooper();
        String name = unique("Oskar");
        ((EditText) edit.findViewById(R.id.username)).setText(name);
        ((EditText) edit.findViewById(R.id.status)).setText("At the beach");
        // The save is clicked through the activity's options menu; the name is then checked in the
        // vCard on the server, and the status as presence at the friend's roster.
        shadowOf(edit).clickMenuItem(R.id.action_save);

        waitLonger("the new name on the server", () -> name.equals(cards.loadVCard(owner.jid()).getNickName()));
        TestSession.waitFor("the new status", () -> friendsRoster.getPresence(owner.jid()) != null
                && "At the beach".equals(friendsRoster.getPresence(owner.jid()).getStatus()));
        main.finish();
        friendsPhone.disconnect();
    }
}
