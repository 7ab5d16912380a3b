/*
 * Drives the screen where invitees for a new group call are picked. A SelectionPresenter, injected
 * through setViewModel before the view is created, owns the filtered contact list and the invited
 * set. This fragment observes the presenter's LiveData and feeds two adapters: a horizontal strip
 * of selected jids and a vertical checkable contact list. Whenever the contact list is replaced,
 * the signed-in user's own jid is moved out of it into the selected strip. The call button starts
 * GroupCallBaseActivity once there are enough invitees, and the add, remove and sync methods let
 * outside code update both lists on the UI thread.
 */
package com.cylevel.youchat.groupcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.GroupCallBaseActivity;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupCallPickerFragment extends Fragment {

    /**
     * Package-visible so the setup subclass can change its icon and its click behaviour.
     */
    FloatingActionButton callButton;

    private String groupId;
    private ActionBar actionBar;
    private VCardLoader appServices;

    SelectedContactsAdapter selectedAdapter;
    private ContactListAdapter contactAdapter;

    private RecyclerView selectedRecycler;
    private RecyclerView contactsRecycler;

    SelectionPresenter viewModel;
    /**
     * A single thread, so the vCard requests from syncParticipants run one at a time in the order
     * they were submitted. It is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private void observeContacts() {
        // Each emitted list is edited in place to move the user's own jid into the selected strip
        // before the list reaches the contact adapter.
        viewModel.getFilteredContacts().observe(this, contacts -> {
            if (contacts == null) return;

            removeSelfFromSelection(contacts);
            contactAdapter.replaceContacts(contacts);
        });
    }

    /**
     * Stops at the first match, so at most one occurrence of the own jid is moved. The iterator
     * removal changes the caller's list.
     */
    private void removeSelfFromSelection(java.util.List<String> contacts) {
        String selfJid = AppPreferences.getInstance().getUserKey();
        Iterator<String> contactIt = contacts.iterator();
        while (contactIt.hasNext()) {
            String next = contactIt.next();
            if (next.equals(selfJid)) {
                selectedAdapter.addContact(next);
                contactIt.remove();
                updateTitleAndButton();
                selectedAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void setupContactAdapter() {
        contactAdapter = new ContactListAdapter(appServices);
        contactAdapter.setListener(viewModel);
        contactsRecycler.setAdapter(contactAdapter);
    }

    private void setupSelectedAdapter() {
        // The listener comes from createSelectionListener so a subclass can replace it.
        selectedAdapter = new SelectedContactsAdapter(appServices, createSelectionListener());
        selectedAdapter.setPresenter(viewModel);
        selectedAdapter.setContacts(viewModel.getInvitedUsers());
        selectedRecycler.setAdapter(selectedAdapter);
    }

    private void setupActionBar() {
        setHasOptionsMenu(true);

        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        if (activity == null) return;

        actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title arguments are the invited count and a fixed maximum of 5, and the count starts
        // at 0.
        actionBar.setTitle(getString(R.string.group_call_picker_title, 0, 5));
        actionBar.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is created here, before the adapters that use it are built in onViewCreated.
        appServices = VCardLoaderFactory.create();

        View fragmentView = inflater.inflate(R.layout.fragment_group_call_picker, container, false);
        selectedRecycler = fragmentView.findViewById(R.id.selected_item_recycler_view);
        contactsRecycler = fragmentView.findViewById(R.id.affiliations_recyclerView);
        callButton = fragmentView.findViewById(R.id.call_fab);

        selectedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        contactsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        setupActionBar();
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_group_call_picker, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false before the adapter exists leaves the query unhandled by this
                // listener.
                if (contactAdapter == null) {
                    return false;
                }

                viewModel.search(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }
        });

        // Closing the search repeats the requestRemoval call made in onViewCreated, with the same
        // group id.
        searchView.setOnCloseListener(() -> {
            viewModel.requestRemoval(groupId);
            return true;
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter is started and observed before the adapters are built. LiveData delivers
        // only once the lifecycle is started, after onViewCreated returns, so both adapters exist
        // by the time observeContacts and removeSelfFromSelection run.
        viewModel.start();
        observeSelectionMode();

        viewModel.requestRemoval(groupId);
        observeContacts();

        setupSelectedAdapter();
        setupContactAdapter();
        setupCallButton(view);
    }


    public boolean isAlive() {
        return isAdded();
    }

    void updateTitleAndButton() {
        java.util.List<String> participants = viewModel.getInvitedUsers();
        if (participants == null) {
            // With no invited list the title shows 0 of 5 and the button is hidden.
            actionBar.setTitle(getString(R.string.group_call_picker_title, 0, 5));
            if (callButton != null) {
                callButton.setVisibility(View.GONE);
            }
            return;
        }

        actionBar.setTitle(getString(R.string.group_call_picker_title, participants.size(), 5));
        if (callButton == null) {
            return;
        }

        // The button needs at least 3 invitees: with 2 it stays hidden, and with 3 it appears.
        if (participants.size() < 3) {
            callButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing or empty MUC_ID finishes the host activity, but the value is still stored
            // and the fragment goes on with its own setup.
            String groupId = bundle.getString("MUC_ID");
            if (StringUtils.isEmpty(groupId) && getActivity() != null) {
                getActivity().finish();
            }
            this.groupId = groupId;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks the presenter to enter its loading state.
        viewModel.showLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
    }

    public void setViewModel(SelectionPresenter viewModel) {
        this.viewModel = viewModel;
    }

    void setupCallButton(View view) {
        // The checks run in this order: network, an active CallSession, an existing group call,
        // then the invited count. Each failed check shows its own toast, except a null invited
        // list, which returns silently.
        callButton.setOnClickListener(clickedView -> {
            if (!NetworkUtil.isNetworkConnected()) {
                Toast.makeText(view.getContext(),
                        R.string.message_internet_connection_offline, Toast.LENGTH_SHORT).show();
                return;
            }

            if (CallSession.hasActiveSessions()) {
                Toast.makeText(view.getContext(), R.string.call_busy_message, Toast.LENGTH_SHORT).show();
                return;
            }

            if (GroupCallProvider.getCallService().getCall() != null) {
                Toast.makeText(view.getContext(), R.string.group_call_p2p_call_busy, Toast.LENGTH_SHORT).show();
                return;
            }

            java.util.List<String> participants = viewModel.getInvitedUsers();
            if (participants == null) {
                return;
            }

            // This is the same minimum as in updateTitleAndButton, so the button's visibility and
            // this check agree.
            if (participants.size() < 3) {
                Toast.makeText(view.getContext(), R.string.group_chat_create_not_enough_participants, Toast.LENGTH_SHORT).show();
                return;
            }

            ArrayList<String> contacts = new ArrayList<>();
            for (String participant : participants) {
                // Every invitee is passed through XmppStringUtils.parseLocalpart before being sent in "users".
                contacts.add(org.jxmpp.util.XmppStringUtils.parseLocalpart(participant));
            }

            // CLEAR_TOP removes any activities above an existing GroupCallBaseActivity in the task
            // instead of stacking another one. The user's own jid goes along as the initiator.
            Intent intent = new Intent(clickedView.getContext(), GroupCallBaseActivity.class);
            intent.putStringArrayListExtra("users", contacts);
            intent.putExtra("groupId", groupId);
            intent.putExtra("action", GroupCallAction.INITIATE.name());
            intent.putExtra("initiator", AppPreferences.getInstance().getUserKey());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
    }

    public void addContact(final String jid) {
        if (jid == null) {
            return;
        }

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A -1 result means the jid is already listed, so no insertion is announced.
                int index = contactAdapter.addContact(jid);
                if (index >= 0) {
                    contactAdapter.notifyItemInserted(index);
                }
            }
        });
    }

    public void removeContact(final String jid) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The row is rebound rather than removed, so its checkbox and click toggle reflect
                // the presenter's updated invited set. The selected strip is also reloaded from
                // that set.
                final int index = contactAdapter.indexOfContact(jid);
                contactAdapter.notifyItemChanged(index);
                selectedAdapter.setContacts(viewModel.getInvitedUsers());
            }
        });
    }

    public void removeEverywhere(final String jid) {
        if (jid == null) {
            return;
        }

        // The item counts are read on the calling thread. Each adapter's removal is then posted to
        // the UI thread and announced only when the jid was found.
        if (selectedAdapter.getItemCount() > 0) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int index = selectedAdapter.removeContact(jid);
                    if (index >= 0) {
                        selectedAdapter.notifyItemRemoved(index);
                    }
                }
            });
        }

        if (contactAdapter.getItemCount() > 0) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int index = contactAdapter.removeContact(jid);
                    if (index >= 0) {
                        contactAdapter.notifyItemRemoved(index);
                    }
                }
            });
        }
    }

    SelectedContactsAdapter.ContactClickListener createSelectionListener() {
        return new SelectedContactsAdapter.ContactClickListener() {
            @Override
            public void onContactClick(String jid) {
                // The user's own jid cannot be removed from the selected strip by tapping it.
                if (!AppPreferences.getInstance().getUserKey().equals(jid)) {
                    int index = selectedAdapter.removeContact(jid);
                    if (index >= 0) {
                        selectedAdapter.notifyItemRemoved(index);
                    }
                }
            }
        };
    }

    public void observeSelectionMode() {
        viewModel.loadingState().observe(this, new android.arch.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                // Entering the loading state triggers a pending refresh, and leaving it marks a
                // refresh as pending.
                if (loading == null) return;

                if (loading) {
                    viewModel.refreshIfPending();
                } else {
                    viewModel.markRefreshPending();
                }
            }
        });
    }

    public void syncParticipants() {
        // Each selected jid gets a vCard request on the background executor. The list is then
        // stripped of the own jid and pushed to both adapters, so the contact list here shows the
        // selected users.
        java.util.List<String> contacts = viewModel.getSelectedUsers();
        for (final String jid : contacts) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    appServices.request(jid);
                }
            });
        }
        removeSelfFromSelection(contacts);
        contactAdapter.replaceContacts(contacts);
        selectedAdapter.syncContacts(contacts);
    }
}
