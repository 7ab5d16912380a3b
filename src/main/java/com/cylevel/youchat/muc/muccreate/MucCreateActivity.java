/*
 * Collects a group name and a set of member jids, checks both, then asks the group repository to
 * create the room and hands the new room's local id back to the caller. The contact picker returns
 * the chosen jids through onActivityResult, which replaces the member list as a whole and redraws
 * it as localparts. createGroup locks the create button while the request runs. Both repository
 * callbacks move their work onto the main thread with runOnUiThread before touching views or
 * finishing.
 */
package com.cylevel.youchat.muc.muccreate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;

import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;

/**
 * New group: a name and the members picked from the contacts. The group is created on the server
 * through the group repository; the result carries the new room's id under
 * INTENT_RESULT_CREATE_MUC_ID, which the chat list completes with the conference domain and opens.
 */
public class MucCreateActivity extends BaseActivity {

    private EditText nameInput;
    private TextView membersView;
    private Button createButton;
    private ProgressBar progressBar;
    /**
     * Full jids of the chosen members. It starts empty, so createGroup refuses to run until the
     * picker has returned at least one contact. It is also passed to the picker each time the
     * picker opens.
     */
    private ArrayList<String> members = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muc_create);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guards the call in case no action bar is set, so setup cannot fail here.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        nameInput = findViewById(R.id.muc_create_name);
        membersView = findViewById(R.id.muc_create_members);
        progressBar = findViewById(R.id.progress);
        findViewById(R.id.muc_create_add_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's answer comes back in onActivityResult under the INVITE request
                // code.
                PickerActivity.startPicker(MucCreateActivity.this, PickerMode.INVITE, members);
            }
        });
        createButton = findViewById(R.id.muc_create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK answer with data from the invite picker counts. A cancelled picker leaves the
        // earlier members in place.
        if (requestCode == PickerMode.INVITE.getRequestCode() && resultCode == RESULT_OK && data != null) {
            ArrayList<String> selected = PickerActivity.getSelectedContacts(data);
            // A null selection keeps the old list. A non-null one replaces it even when it is
            // empty, and createGroup then shows the not-enough-participants message.
            if (selected != null) {
                members = selected;
                showMembers();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without calling setResult, so the caller gets
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows only the localpart of each jid. For example, "alice@host" and "bob@host" appear as
     * "alice, bob".
     */
    private void showMembers() {
        ArrayList<String> names = new ArrayList<>();
        for (String jid : members) {
            names.add(XmppStringUtils.parseLocalpart(jid));
        }
        membersView.setText(TextUtils.join(", ", names));
    }

    /**
     * A group needs a name and at least one other member. The room is created on the server, which
     * also invites the members; on success the screen closes with the room's id.
     */
    private void createGroup() {
        // Trimming makes a name of only spaces count as empty.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.muc_create_error_no_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (members.isEmpty()) {
            Toast.makeText(this, R.string.group_chat_create_not_enough_participants, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabling the button before the request goes out keeps repeated taps from creating a
        // second room.
        setCreating(true);
        MucProvider.getRepository().createRoom(name, members, null, new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String roomJid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent result = new Intent();
                        result.putExtra("INTENT_RESULT_CREATE_MUC_ID", XmppStringUtils.parseLocalpart(roomJid));
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }

            @Override
            public void onError(final ApiError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlocks the button so the user can try again after the failure.
                        setCreating(false);
                        // Uses the error's own text when it has one, and the generic message when
                        // it reports NO_MESSAGE.
                        int message = error.getMessageResourceId() != ApiError.NO_MESSAGE
                                ? error.getMessageResourceId() : R.string.error_generic;
                        Toast.makeText(MucCreateActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Switches the button and the progress bar together, so the two always show the same state.
     */
    private void setCreating(boolean creating) {
        createButton.setEnabled(!creating);
        progressBar.setVisibility(creating ? View.VISIBLE : View.GONE);
    }
}
