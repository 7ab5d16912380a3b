/*
 * Bundles the privacy list screen's LiveData streams (entries, emptyState, refreshing,
 * waitingForNetwork and error) with two callbacks: a fetch action that takes no input and a block
 * action that takes a string. The package-private constructor limits construction to this package.
 * The getters return the same objects each time, so every reader observes the same streams and
 * invokes the same callbacks.
 */
package com.cylevel.youchat.privacy;

import android.arch.lifecycle.LiveData;

import android.arch.core.util.Function;

import java.util.List;

public class PrivacyListState {
    private LiveData<List<String>> entries;
    private LiveData<Boolean> emptyState;
    private LiveData<Boolean> refreshing;
    private LiveData<Boolean> waitingForNetwork;
    private LiveData<Boolean> error;
    /**
     * The view model calls this with null input and ignores its result.
     */
    private Function<Void, Void> fetchAction;
    private Function<String, Void> blockAction;

    PrivacyListState(LiveData<List<String>> entries, LiveData<Boolean> emptyState, LiveData<Boolean> refreshing, LiveData<Boolean> waitingForNetwork, LiveData<Boolean> error, Function<Void, Void> fetchAction, Function<String, Void> blockAction) {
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

    public Function<Void, Void> getFetchAction() {
        return fetchAction;
    }

    public Function<String, Void> getBlockAction() {
        return blockAction;
    }
}
