/*
 * Drives the group info screen as the group's owner, with groups made by GroupChatTest.groupWith
 * and every change checked on the XMPP server through GroupChatTest.affiliations. The first test
 * runs one sequence whose order matters: invite, promote, kick, hand over, then leave, each
 * awaited on the server before the next, because later steps act on the members that earlier ones
 * set up. The second test publishes the group, decodes the QR bitmap the screen draws, and joins
 * by it under a second member's login before switching the app back to the owner.
 */
package com.cylevel.youchat.muc.view.mucInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.muc.GroupChatTest;
import com.cylevel.youchat.muc.MucRoomFactory;
import com.cylevel.youchat.muc.view.ScanMucQRActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The group's info screen as its owner sees it, against this project's servers: the member list,
 * and the changes to it the screen offers, read back from the XMPP server's room.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

    @Test
    public void listsMembersAndInvitesKicksPromotesHandsOverAndLeaves() throws Exception {
        final TestAccounts.Member self = TestSession.owner();
        final TestAccounts.Member anna = TestAccounts.create();
        final TestAccounts.Member ben = TestAccounts.create();
        final String room = GroupChatTest.groupWith(anna);

        final Activity screen = Robolectric.buildActivity(MucInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MucInfoActivity.class)
                        .putExtra("fragment_muc_info_key", room)).setup().get();
        final RecyclerView list = screen.findViewById(R.id.affiliations_recyclerView);
        // The screen's own member adapter, whose indexOfJid gives a row position by JID, or a
        // negative number when the member is not listed.
        final MucInfoActivity.MemberAdapter members = (MucInfoActivity.MemberAdapter) list.getAdapter();
        // The two rows are the owner and the friend the group was made with.
        TestSession.waitFor("the two members listed",
                () -> members.getItemCount() == 2 && members.indexOfJid(anna.jid()) >= 0);

        // The add button starts the member picker, which is answered below with the second
        // member's JID.
        screen.findViewById(R.id.fab).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(ben.jid());
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("EXTRA_SELECTED", picked));
        TestSession.waitFor("the invited member listed", () -> members.indexOfJid(ben.jid()) >= 0);
        assertEquals("member", GroupChatTest.affiliations(room).get(ben.memberId));

        // Positions are looked up afresh for each action, since inviting and kicking change the
        // list.
        choose(list, members.indexOfJid(anna.jid()), R.string.muc_action_set_admin);
        TestSession.waitFor("the new admin", () -> "admin".equals(GroupChatTest.affiliations(room).get(anna.memberId)));

        choose(list, members.indexOfJid(ben.jid()), R.string.muc_user_kick);
        // A kick must remove the member both from the server's affiliations and from the screen's
        // list.
        TestSession.waitFor("the kicked member gone",
                () -> !GroupChatTest.affiliations(room).containsKey(ben.memberId) && members.indexOfJid(ben.jid()) < 0);

        choose(list, members.indexOfJid(anna.jid()), R.string.muc_action_set_owner);
        // Handing over asks for confirmation; afterwards the old owner stays on as admin.
        confirm();
        TestSession.waitFor("the new owner and the old one admin", () -> "owner".equals(GroupChatTest.affiliations(room).get(anna.memberId))
                && "admin".equals(GroupChatTest.affiliations(room).get(self.memberId)));

        shadow.clickMenuItem(R.id.action_leave);
        confirm();
        TestSession.waitFor("the screen closed", screen::isFinishing);
        // Having left, the app's member holds no affiliation on the server.
        assertFalse(GroupChatTest.affiliations(room).containsKey(self.memberId));
    }

    @Test
    public void theQrCodeShownLetsAnotherMemberInOnceTheGroupIsPublic() throws Exception {
        TestSession.owner();
        TestAccounts.Member anna = TestAccounts.create();
        TestAccounts.Member ben = TestAccounts.create();
        final String room = GroupChatTest.groupWith(anna);
        Activity screen = Robolectric.buildActivity(MucInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MucInfoActivity.class)
                        .putExtra("fragment_muc_info_key", room)).setup().get();
        View makePublic = screen.findViewById(R.id.muc_info_make_public_switch);
        // The public switch is shown only once the owner's controls appear, so the click waits for
        // it.
        TestSession.waitFor("the owner's controls", makePublic::isShown);
        makePublic.performClick();
        // A fresh room from MucRoomFactory reads the stored flag, so the wait ends once the
        // publish has been accepted and stored.
        TestSession.waitFor("the group public", () -> new MucRoomFactory().createRoom(room).isPublic(room));
        screen.findViewById(R.id.muc_info_get_qr_code_button).performClick();
        TestSession.waitFor("the QR code", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Bitmap code = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.muc_qr_code_image)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the drawn code's pixels row by row into an int array, the form that
        // RGBLuminanceSource takes.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // PURE_BARCODE lets ZXing read an image that holds only the code, with no camera
        // background to search.
        Result scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));

        // Ben's phone scans it: the app's requests go out under his login (the process keeps one
        // XMPP session, the owner's)
        AppPreferences.getInstance().setMemberId(ben.memberId);
        AppPreferences.getInstance().setAccessToken(ben.accessToken);
        RequestFactory.setAccessToken("");
        try {
            ScanMucQRActivity scan = Robolectric.buildActivity(ScanMucQRActivity.class).setup().get();
            scan.handleResult(scanned);
            scan.findViewById(R.id.muc_join).performClick();
            TestSession.waitFor("the scan screen closed", scan::isFinishing);
        } finally {
            // Restores the owner's login and empties the token again even if the join fails, so
            // later steps and tests act as the owner.
            TestSession.owner();
            RequestFactory.setAccessToken("");
        }
        // The second member, having joined through the code, holds an ordinary member affiliation.
        assertEquals("member", GroupChatTest.affiliations(room).get(ben.memberId));
    }

    /** Long-presses a member's row and picks the action from its menu. */
    private static void choose(RecyclerView list, int position, int action) {
        // Builds the row's context menu directly, as a long press would, into a menu builder whose
        // items can be triggered.
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        // The row must be laid out, because otherwise no view holder exists for the position.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        String title = list.getContext().getString(action);
        // Items are matched by title against the action's string resource; the first match is
        // performed and the search ends.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                menu.performItemAction(item, 0);
                return;
            }
        }
        // Fails the test when no item carries the action's title.
        throw new AssertionError("no " + title + " in the member's menu");
    }

    /** Confirms in the dialog the screen shows (the owner's confirmation comes once the member's name is looked up). */
    private static void confirm() throws Exception {
        // The positive button of the latest showing dialog is pressed; that dialog is taken to be
        // a support AlertDialog.
        TestSession.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
