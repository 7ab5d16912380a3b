/*
 * Exposes a PrivacyManager's PrivacyListState to the UI. The constructor copies the state's
 * entries, refreshing, emptyState and error streams into fields, and refresh forwards to the
 * state's fetch action. The constructor needs the manager, so the nested factory builds it, and
 * the fragment passes that factory to ViewModelProviders.
 */
package com.cylevel.youchat.privacy;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import android.arch.core.util.Function;

import java.util.List;

public class PrivacyListViewModel extends ViewModel {
    private PrivacyListState state;
    private final LiveData<Boolean> refreshing;
    private final LiveData<Boolean> error;
    private final LiveData<Boolean> emptyState;
    private final LiveData<List<String>> entries;


    PrivacyListViewModel(PrivacyManager component){

       // getState is read once. That state object is kept for the view model's lifetime and reused
       // by refresh and getBlockAction.
       this.state = component.getState();
       this.entries = state.getEntries();
       this.refreshing = state.getRefreshing();
       this.emptyState = state.getEmptyState();
       this.error = state.getError();
    }

    private void applyFilter() {
        state.getFetchAction().apply(null);
    }

    public LiveData<Boolean> getRefreshing() {
        return refreshing;
    }

    public LiveData<Boolean> getError() {
        return error;
    }

    public LiveData<List<String>> getEntries() {
        return entries;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    public Function<String, Void> getBlockAction() {
        return state.getBlockAction();
    }

    public void refresh() {
        applyFilter();
    }

    public static class ViewModelFactory implements ViewModelProvider.Factory {

        private final PrivacyManager manager;

        public ViewModelFactory(PrivacyManager manager) {
            this.manager = manager;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is not consulted, so every request yields a PrivacyListViewModel whatever
            // class is asked for.
            PrivacyListViewModel homeViewModel =
                    new PrivacyListViewModel(manager);
            return (T) homeViewModel;
        }

    }
}
