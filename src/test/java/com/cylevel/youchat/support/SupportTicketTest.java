package com.cylevel.youchat.support;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.support.view.TicketCreateView.SupportTicketCreateActivity;
import com.cylevel.youchat.support.view.TicketPreview.SupportTicketPreviewActivity;
import com.cylevel.youchat.support.view.TicketsList.TicketListActivity;
import com.sangcomz.fishbun.define.Define;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Support tickets against this project's REST stand-in: the ticket list's button opens the form,
 * the form sends a subject, a message and a picked image, and the list shows the ticket; a staff
 * reply (given on the stand-in's test-only page) shows in the ticket, and the member's answer
 * goes to the server, also when given with no connection and another ticket opened meanwhile.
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

    @Test
    public void staffReplyShowsInTheTicketAndTheAnswerGoesToTheServer() throws Exception {
        TestAccounts.Member self = TestSession.owner();
        String subject = "Question " + System.nanoTime();
        String ticketId = answeredTicket(self, subject);
        String other = "Other " + System.nanoTime();
        answeredTicket(self, other);

        // the unread tab lists the answered tickets, and a row opens its ticket
        ActivityController<TicketListActivity> list = Robolectric.buildActivity(TicketListActivity.class).setup();
        TestSession.waitFor("the answered tickets in the list", () -> row(list.get(), subject) != null && row(list.get(), other) != null);
        row(list.get(), subject).performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        Activity ticket = Robolectric.buildActivity(SupportTicketPreviewActivity.class, next).setup().get();
        TestSession.waitFor("the staff reply in the ticket", () -> hasText(ticket, "It is on its way"));
        // marking the ticket read shows no error naming the ticket
        ArrayList<View> found = new ArrayList<>();
        ticket.getWindow().getDecorView().findViewsWithText(found, ticketId, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) assertNotEquals(ticketId, ((TextView) view).getText().toString());

        // answered with no connection, and the other ticket opened before it comes back
        network(false);
        ((EditText) ticket.findViewById(R.id.messageInput)).setText("Thank you");
        ticket.findViewById(R.id.send_button).performClick();
        row(list.get(), other).performClick();
        Robolectric.buildActivity(SupportTicketPreviewActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        network(true);
        TestSession.waitFor("the answer on the server", () -> call(self, "GET",
                "/v2/user/account/support/tickets/" + ticketId + "/messages", null).contains("Thank you"));
        // the app stores the server's copy of the answer once its work is done
        TestSession.waitFor("the answer's work done", () -> WorkManager.getInstance()
                .getWorkInfosForUniqueWork(ticketId).get().stream().allMatch(work -> work.getState().isFinished()));
        ShadowLooper.idleMainLooper();
    }

    /** A ticket the member opened (through the REST stand-in) and the staff answered; its id. */
    private static String answeredTicket(TestAccounts.Member member, String subject) throws Exception {
        String id = new JSONObject(call(member, "POST", "/v2/user/account/support/tickets",
                "subject=" + subject + "&message=Where+is+my+order&uuid=" + subject.hashCode()))
                .getJSONObject("ticket").getString("ticket_id");
        call(null, "POST", "/test/support/" + id + "/reply", "message=It+is+on+its+way&name=Eve");
        return id;
    }

    /** The phone's network as Android reports it to those listening: validated, or not (no connection). */
    private static void network(boolean validated) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    private static boolean hasText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The list row (the list's child) whose header is the subject, or null. */
    private static View row(Activity activity, String subject) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, subject, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof RecyclerView) return row;
            }
        }
        return null;
    }

    /** The text of the list row whose header is the subject, or null. */
    private static String rowText(Activity activity, String subject) {
        View row = row(activity, subject);
        return row == null ? null : ((TextView) row.findViewById(R.id.last_message_TextView)).getText().toString();
    }

    /** A REST call as the member (null: a test-only page), form parameters in the body. */
    private static String call(TestAccounts.Member member, String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.messenger.example" + path).openConnection();
        connection.setRequestMethod(method);
        if (member != null) connection.setRequestProperty("Authorization", "Bearer " + TestAccounts.token(member));
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static JSONObject serverTicket(TestAccounts.Member member, String subject) throws Exception {
        JSONArray tickets = new JSONObject(call(member, "GET", "/v2/user/account/support/tickets", null)).getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            if (subject.equals(tickets.getJSONObject(i).optString("subject"))) return tickets.getJSONObject(i);
        }
        return null;
    }
}
