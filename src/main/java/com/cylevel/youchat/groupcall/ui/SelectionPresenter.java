/*
 * Holds the member selection for a group call dialog and pushes changes to its
 * GroupCallPickerFragment, touching the view only while isAlive() is true. selectedUsers mirrors
 * the room's members from the MucRepository, invitedUsers collects the chosen JIDs, which
 * addInvitee caps at five, and excludedUsers marks JIDs that can't be picked. Search queries flow
 * through searchQuery into filteredContacts, which runs FilterUsersTask over a copy of
 * selectedUsers. start() loads the room once, and later reloads go through markRefreshPending and
 * refreshIfPending.
 */
package com.cylevel.youchat.groupcall.ui;

import android.arch.core.util.Function;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.util.Pair;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.groupcall.domain.ViewModelFactory;
import com.cylevel.youchat.groupcall.domain.search.FilterUsersTask;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectionPresenter {

    private GroupCallPickerFragment view;
    private FilterUsersTask searchUseCase;
    private List<String> selectedUsers;
    private List<String> invitedUsers;
    private List<String> excludedUsers;
    private MucRepository repository;
    private String mucId;
    private boolean firstLoad = true;
    private boolean refreshPending = false;

    private android.arch.lifecycle.MutableLiveData<String> searchQuery = new android.arch.lifecycle.MutableLiveData<>();
    private android.arch.lifecycle.MutableLiveData<String> removalTrigger = new android.arch.lifecycle.MutableLiveData<>();
    /**
     * switchMap reruns the filter task for each new query and forwards its LiveData; the copy
     * means later changes to selectedUsers don't alter a search already running.
     */
    private LiveData<List<String>> filteredContacts = Transformations.switchMap(searchQuery, (Function<String, LiveData<List<String>>>) input -> {
        if (selectedUsers == null) return null;
        List<String> users = new ArrayList<>(selectedUsers);
        Pair<List<String>, String> pair = new Pair<>(users, input);
        return searchUseCase.execute(pair);
    });

    /**
     * setViewModel runs before searchUseCase and the lists are assigned, so the view must not call
     * back into the presenter from within it.
     */
    SelectionPresenter(String mucId, GroupCallPickerFragment view, MucRepository repository, ViewModelFactory viewModelFactory) {
        this.mucId = mucId;
        this.view = view;
        this.repository = repository;

        view.setViewModel(this);
        searchUseCase = viewModelFactory.create(FilterUsersTask.class);
        selectedUsers = new ArrayList<>();
        invitedUsers = new ArrayList<>();
        excludedUsers = new ArrayList<>();
    }

    public String getMucId() {
        return mucId;
    }

    private boolean contains(final List<String> users, String jid) {
        for (String item : users) {
            if (item.equals(jid))
                return true;
        }
        return false;
    }

    /**
     * Both the room request and the handling of its result go through ThreadUtils.run. The result
     * replaces selectedUsers with the participants' JIDs, then the view syncs; a null view or scan
     * model leaves the list unchanged.
     */
    private void loadMembers() {
        ThreadUtils.run(new Runnable() {
            @Override
            public void run() {
                repository.loadRoomAsync(mucId, new ResultCallback<MucScanModel>() {
                    @Override
                    public void onResult(MucScanModel scanModel) {

                        ThreadUtils.run(new Runnable() {
                            @Override
                            public void run() {
                                if (view == null || scanModel == null)
                                    return;

                                selectedUsers.clear();
                                for (MucMember member : scanModel.getParticipants()) {
                                    selectedUsers.add(member.getJid());
                                }

                                if (view.isAlive())
                                    view.syncParticipants();
                            }
                        });
                    }
                });
            }
        });
    }

    public void updateMember(MucMember member) {
        if (member == null) return;
        int affiliation = member.getAffiliation();

        // Affiliation 3 or 4 removes the member; any other value of 2 or more adds them if absent;
        // below 2 nothing happens. So 3 removes, 2 adds and 1 is ignored.
        if (affiliation == 4 || affiliation == 3) {
            removeSelected(member.getJid());
        }

        else if (affiliation >= 2) {
            if (!contains(selectedUsers, member.getJid())) {
                selectedUsers.add(member.getJid());
                if (view.isAlive())
                    view.addContact(member.getJid());
            }
        }
    }

    public void removeSelected(final String removalJid) {
        if (removalJid == null) return;

        // Removing through the iterator avoids a ConcurrentModificationException and drops every
        // copy of the JID, notifying the view for each.
        Iterator<String> iterator = selectedUsers.iterator();
        while (iterator.hasNext()) {
            String jid = iterator.next();
            if (jid.equals(removalJid)) {
                iterator.remove();
                if (view.isAlive())
                    view.removeEverywhere(jid);
            }
        }
    }

    public LiveData<Boolean> loadingState() {
        return repository.getConnectionState();
    }

    LiveData<List<String>> getFilteredContacts() {
        return filteredContacts;
    }

    void search(String query) {
        searchQuery.setValue(query);
    }

    /**
     * firstLoad limits loadMembers to the first start, while the call listener is registered on
     * every call.
     */
    void start() {
        // load room data
        if (firstLoad) {
            loadMembers();
            firstLoad = false;
        }
        repository.addCallListener(this);

    }

    public void showSelection() {
        if (view.isAlive())
            view.observeSelectionMode();
    }

    /**
     * excludedUsers keeps the given list object itself. Its entries are copied into invitedUsers
     * and count toward addInvitee's cap of five, so two preselected users leave room for three
     * more.
     */
    void preselect(List<String> usersToExclude) {
        excludedUsers = usersToExclude;
        invitedUsers.addAll(usersToExclude);
    }

    boolean isSelectable (String jid) {
        // Without an exclusion list, every JID is selectable.
        if (excludedUsers == null) return true;

        // users who are already invited
        for (String user : excludedUsers) {
            if (user.equals(jid))
                return false;
        }
        return true;
    }

    List<String> getInvitedUsers () {
        return invitedUsers;
    }

    List<String> getSelectedUsers() {
        return selectedUsers;
    }

    void addInvitee(String jid) {
        if (invitedUsers == null)
            invitedUsers = new ArrayList<>();
        // Once there are five invitees, new ones are ignored silently.
        if (invitedUsers.size() >= 5) return;

        if (!contains(invitedUsers, jid)) {
            invitedUsers.add(jid);
            if (view.isAlive()) {
                // The local user is recorded as an invitee without updating the title or the
                // contact list.
                if (!jid.equals(AppPreferences.getInstance().getUserKey())) {
                    view.updateTitleAndButton();
                    view.removeContact(jid);
                }
            }
        }
    }

    void removeInvitee(String jid) {
        if (invitedUsers == null)
            return;

        // Removes every matching entry; an unknown JID changes nothing.
        Iterator<String> iterator = invitedUsers.iterator();
        while (iterator.hasNext()) {
            String item = iterator.next();
            if (item.equals(jid)) {
                iterator.remove();
                if (view.isAlive()) {
                    view.updateTitleAndButton();
                    view.removeContact(item);
                }
            }
        }
    }

    void refreshIfPending() {
        // Reloads only when a refresh was marked and the first load has happened. The flag is
        // cleared either way, so a mark made before the first load is discarded.
        if (refreshPending & !firstLoad) {
            // load data
            loadMembers();
        }
        refreshPending = false;
    }

    void markRefreshPending () {
        refreshPending = true;
    }

    void requestRemoval(String jid) {
        // postValue lets this be called from any thread; observers get the value on the main
        // thread.
        removalTrigger.postValue(jid);
    }

    void showLoading() {
        if (view.isAlive())
            view.updateTitleAndButton();
    }
}
