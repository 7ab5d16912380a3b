package com.cylevel.youchat.privacy;

import android.arch.lifecycle.LiveData;

import a.a.a.c.a_2;

import java.util.List;

/**
 * An immutable bundle of list observables and actions: every field is set once in the constructor
 * and there are no setters.
 */
public class PrivacyListState {
    private LiveData<List<String>> entries;
    private LiveData<Boolean> emptyState;
    private LiveData<Boolean> refreshing;
    private LiveData<Boolean> waitingForNetwork;
    private LiveData<Boolean> error;
    /**
     * The fetch action takes no input; the block action takes a single list entry as a String.
     */
    private a_2<Void, Void> fetchAction;
    private a_2<String, Void> blockAction;

    PrivacyListState(LiveData<List<String>> entries, LiveData<Boolean> emptyState, LiveData<Boolean> refreshing, LiveData<Boolean> waitingForNetwork, LiveData<Boolean> error, a_2<Void, Void> fetchAction, a_2<String, Void> blockAction) {
        this.entries = entries;
        this.emptyState = emptyState;
        this.refreshing = refreshing;
        this.waitingForNetwork = waitingForNetwork;
        this.error = error;
        this.fetchAction = fetchAction;
        this.blockAction = blockAction;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    public LiveData<Boolean> getError() {
        return error;
    }

    public LiveData<List<String>> getEntries() {
        return entries;
    }

    public LiveData<Boolean> getRefreshing() {
        return refreshing;
    }

    public LiveData<Boolean> getWaitingForNetwork(){
        return waitingForNetwork;
    }

    public a_2<Void, Void> getFetchAction() {
        return fetchAction;
    }

    public a_2<String, Void> getBlockAction() {
        return blockAction;
    }
}
