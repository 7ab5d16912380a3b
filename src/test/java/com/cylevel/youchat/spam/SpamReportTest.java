/*
 * Shows the report dialog for a freshly created member inside a bare FragmentActivity and presses
 * its positive button. It then polls the server's report list until a report by the session owner
 * appears. That report must carry the reported member's id and an empty chat id.
 */
package com.cylevel.youchat.spam;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestServers;
import com.cylevel.youchat.TestSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user reported from the report dialog, as the profile screen opens it: Send reaches the
 * server's report page with the user's id.
 */
@RunWith(RobolectricTestRunner.class)
public class SpamReportTest {

    @Test
    public void sendReportsTheUser() throws Exception {
        TestServers.start();
        final TestAccounts.Member owner = TestSession.owner();
        final TestAccounts.Member spammer = TestAccounts.create();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SpamReportDialog dialog = SpamReportDialog.newInstance(spammer.jid(), "Spammer", null);
        dialog.show(activity.getSupportFragmentManager(), "SpamReport");
        // DialogFragment.show only commits a transaction. Running it now creates the dialog, so
        // getDialog() below is not null.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Each poll fetches the whole report list again.
        TestSession.waitFor("the report", new TestSession.Condition() {
            @Override
            public boolean holds() throws Exception {
                JSONArray reports = new JSONObject(TestAccounts.get("/test/reports")).getJSONArray("reports");
                for (int i = 0; i < reports.length(); i++) {
                    JSONObject report = reports.getJSONObject(i);
                    // A report is matched by its reporter alone. Its user id must then be the
                    // spammer's, and its chat id empty, unlike a group report, which carries the
                    // room's id.
                    if (owner.memberId.equals(report.getString("by"))) {
                        assertEquals(spammer.memberId, report.getString("userid"));
                        assertEquals("", report.getString("chatid"));
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
