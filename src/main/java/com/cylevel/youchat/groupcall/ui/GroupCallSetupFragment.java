/*
 * Turns the picker into an add-people step for a call already in progress. The call button gets a
 * done icon and does not start a new call. Instead it invites the picked users into the current
 * call and hands an OPEN intent back to the target fragment before popping the back stack. The
 * fragment also watches the call service's current call and cancels out as soon as that call
 * reaches a failed or ended state.
 */
package com.cylevel.youchat.groupcall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.GroupCallBaseActivity;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.util.NetworkUtil;

import java.util.ArrayList;

/**
 * The picker reused for an ongoing call: its result goes back to the target fragment under request
 * code 1969 instead of launching a new call.
 */
public class GroupCallSetupFragment extends GroupCallPickerFragment {

    private void observeCallState(GroupCall call) {
        call.getStateLiveData()
                .observe(getViewLifecycleOwner(), state -> {
                    if (state == null) return;

                    // Any of these terminal states closes the picker with a cancel result. All
                    // other states are ignored.
                    switch (state) {
                        case FAILED_TO_INIT:
                        case CALL_FAILED:
                        case FINISHED:
                        case END:
                        case UNEXPECTED_END:
                            cancelAndClose();
                            break;
                    }
                });
    }

    private void cancelAndClose() {
        Fragment parent = getTargetFragment();
        // A result is delivered, and the screen popped, only when a target fragment exists.
        if (parent != null) {
            parent.onActivityResult(1969, Activity.RESULT_CANCELED, null);
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
        // Every non-null call that is emitted gets its own state observer, tied to the view
        // lifecycle.
        GroupCallProvider.getCallService().getCallLiveData().observe(getViewLifecycleOwner(), new android.arch.lifecycle.Observer<GroupCall>() {
            @Override
            public void onChanged(GroupCall groupCall) {
                if (groupCall == null) return;
                observeCallState(groupCall);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation cancels back to the target fragment instead of finishing the activity.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                cancelAndClose();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    void setupCallButton(View view) {
        callButton.setOnClickListener(clickedView -> {
            if (!NetworkUtil.isNetworkConnected()) {
                Toast.makeText(view.getContext(),
                        R.string.message_internet_connection_offline, Toast.LENGTH_SHORT).show();
                return;
            }
            GroupCall call = GroupCallProvider.getCallService().getCall();
            Bundle bundle = getArguments();
            // Without a live call id or arguments there is nothing to add people to, so the picker
            // cancels.
            if (call == null || call.getCallId() == null || bundle == null) {
                cancelAndClose();
                return;
            }

            Intent intent = new Intent(clickedView.getContext(), GroupCallBaseActivity.class);
            String sessionId = bundle.getString("sessionId", "");
            // A session id that does not match the current call ends the click with no feedback
            // and no result.
            if (!sessionId.equals(call.getCallId())) {
                return;
            }

            // Unlike the parent, this uses the full invited jids without cutting them to local
            // parts. The same minimum of 3 applies.
            ArrayList<String> contacts = new ArrayList<>(viewModel.getInvitedUsers());
            if (contacts.size() < 3) {
                Toast.makeText(view.getContext(), R.string.group_chat_create_not_enough_participants, Toast.LENGTH_SHORT).show();
                return;
            }

            // The invitations go out on the call itself before the result intent reaches the
            // target fragment. The screen is popped whether or not a target exists.
            call.inviteParticipants(contacts);
            intent.putStringArrayListExtra("users", contacts);
            intent.putExtra("groupId", viewModel.getMucId());
            intent.putExtra("action", GroupCallAction.OPEN.name());
            intent.putExtra("sessionId", sessionId);

            Fragment parent = getTargetFragment();
            if (parent != null) {
                parent.onActivityResult(1969, Activity.RESULT_OK, intent);
            }
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    SelectedContactsAdapter.ContactClickListener createSelectionListener() {
        return null;
    }
}
