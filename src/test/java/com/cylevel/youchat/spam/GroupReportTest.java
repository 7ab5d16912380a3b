/*
 * Starts the servers and the owner's session, creates a second member and asks for a group with
 * that member through MucRequests. It then waits for the callback to hand back the room id. The
 * group's info screen opens on that id, its report-and-leave menu item is chosen and the
 * confirmation dialog accepted. Two polls follow: one until the report list has an entry by the
 * owner for this room, the other until the screen is finishing.
 */
package com.cylevel.youchat.spam;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestServers;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.muc.requests.MucRequests;
import com.cylevel.youchat.muc.view.mucInfo.MucInfoActivity;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A group reported from its info screen's "report and leave": the server's report page has the
 * group, and the screen closes once the owner has left it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupReportTest {

    @Test
    public void reportAndLeaveReportsTheGroup() throws Exception {
        TestServers.start();
        final TestAccounts.Member owner = TestSession.owner();
        TestAccounts.Member member = TestAccounts.create();
        // A one-element array lets the anonymous callback store the room id while the local
        // reference stays final.
        final String[] room = new String[1];
        new MucRequests.CreateMuc("Spam group", Collections.singletonList(member.memberId), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                room[0] = response;
            }

            @Override
            public void onError(ApiError error) {
                // A failed creation becomes an assertion error carrying the server's reason.
                throw new AssertionError(error.getReason());
            }
        }).execute();
        // Polls until onSuccess has stored the id. The screen below needs it as its extra.
        TestSession.waitFor("the group", () -> room[0] != null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MucInfoActivity.class)
                .putExtra("fragment_muc_info_key", room[0]);
        final MucInfoActivity activity = Robolectric.buildActivity(MucInfoActivity.class, intent).setup().get();
        // Acts as if the menu item were chosen. The confirmation it opens is then taken as the
        // latest dialog.
        shadowOf(activity).clickMenuItem(R.id.action_report_and_leave);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The list is fetched anew on each poll. Matching on both the reporter and the chat id
        // keeps reports from other tests from satisfying it.
        TestSession.waitFor("the report", () -> {
            JSONArray reports = new JSONObject(TestAccounts.get("/test/reports")).getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                if (owner.memberId.equals(report.getString("by")) && room[0].equals(report.getString("chatid"))) {
                    return true;
                }
            }
            return false;
        });
        // Leaving the group comes after the report, so the screen's finishing is awaited
        // separately.
        TestSession.waitFor("the screen to close", activity::isFinishing);
    }
}
