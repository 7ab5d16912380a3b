package com.cylevel.youchat.support;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.support.view.TicketCreateView.SupportTicketCreateActivity;
import com.cylevel.youchat.support.view.TicketsList.TicketListActivity;
import com.sangcomz.fishbun.define.Define;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Support tickets against this project's REST stand-in: the ticket list's button opens the form,
 * the form sends a subject, a message and a picked image, and the list shows the ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTicketTest {

    @Test
    public void ticketWithMessageAndImageShowsInTheList() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        String subject = "Ticket " + System.nanoTime();

        ActivityController<TicketListActivity> list = Robolectric.buildActivity(TicketListActivity.class).setup();
        list.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(SupportTicketCreateActivity.class.getName(), next.getComponent().getClassName());
        list.pause().stop();

        ActivityController<SupportTicketCreateActivity> form =
                Robolectric.buildActivity(SupportTicketCreateActivity.class, next).setup();
        Activity create = form.get();
        ((EditText) create.findViewById(R.id.subject_edit_text)).setText(subject);
        ((EditText) create.findViewById(R.id.message_edit_text)).setText("The app stops when I open a chat");

        // the album (a library screen) hands back the picked image's path
        create.findViewById(R.id.attach_image_textView).performClick();
        ShadowActivity shadow = shadowOf(create);
        Intent album = shadow.getNextStartedActivityForResult().intent;
        File image = new File(create.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image.getPath());
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Define.INTENT_PATH, paths));

        ShadowLooper.idleMainLooper();
        assertTrue(shadow.getOptionsMenu().findItem(R.id.action_submit).isEnabled());
        assertTrue(shadow.clickMenuItem(R.id.action_submit));
        assertTrue(create.isFinishing());
        form.pause().stop().destroy();
        list.restart().resume();

        // the server has it, with the message and the image
        TestSession.waitFor("the ticket on the server", () -> serverTicket(self, subject) != null);
        JSONObject message = serverTicket(self, subject).getJSONArray("messages").getJSONObject(0);
        assertTrue(message.getString("message").startsWith("The app stops when I open a chat"));
        assertTrue(message.getString("attach").startsWith("https://media.messenger.example/"));

        // the list shows it with its message
        ViewPager pager = list.get().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        TestSession.waitFor("the ticket in the list", () -> rowText(list.get(), subject) != null);
        assertTrue(rowText(list.get(), subject).startsWith("The app stops when I open a chat"));
    }

    /** The text of the list row whose header is the subject, or null. */
    private static String rowText(Activity activity, String subject) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, subject, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                TextView message = row.findViewById(R.id.last_message_TextView);
                if (message != null) return message.getText().toString();
            }
        }
        return null;
    }

    private static JSONObject serverTicket(TestAccounts.Member member, String subject) throws Exception {
        HttpURLConnection auth = (HttpURLConnection) new URL("https://api.messenger.example/v2/api/account/auth?memberId="
                + member.memberId + "&accessToken=" + member.accessToken).openConnection();
        auth.setRequestMethod("POST");
        String token;
        try (InputStream in = auth.getInputStream()) {
            token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.messenger.example/v2/user/account/support/tickets").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = connection.getInputStream()) {
            JSONArray tickets = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("tickets");
            for (int i = 0; i < tickets.length(); i++) {
                if (subject.equals(tickets.getJSONObject(i).optString("subject"))) return tickets.getJSONObject(i);
            }
        }
        return null;
    }
}
