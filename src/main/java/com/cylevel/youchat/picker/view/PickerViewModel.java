package com.cylevel.youchat.picker.view;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.picker.items.PickerItem;
import com.cylevel.youchat.picker.items.loader.ItemsLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Both loadContacts and filterContacts publish into the one results holder; only the most
 * recently started load publishes, so the fragment's single observer sees the latest request.
 */
public class PickerViewModel extends ViewModel {

    private ItemsLoader repository;
    private MutableLiveData<List<PickerItem>> results = new MutableLiveData<>();
    private int latestRequest;

    LiveData<List<PickerItem>> loadContacts(List<String> selectedJids){
        final int request = ++latestRequest;
        final LiveData<List<PickerItem>> liveData = repository.executeLiveData(selectedJids);
        // The observer removes itself after the first non-null list, so each call forwards at most
        // one load, and none once a later call has started. Null emissions are skipped and leave it attached.
        liveData.observeForever(new Observer<List<PickerItem>>() {
            @Override
            public void onChanged(List<PickerItem> data) {
                if (request != latestRequest) {
                    liveData.removeObserver(this);
                    return;
                }
                if (data == null) return;
                liveData.removeObserver(this);
                results.postValue(data);
            }
        });
        return results;
    }

    void filterContacts(String query, List<String> selectedJids) {
        final int request = ++latestRequest;
        final LiveData<List<PickerItem>> liveData = repository.executeLiveData(selectedJids);
        liveData.observeForever(new Observer<List<PickerItem>>() {
            @Override
            public void onChanged(List<PickerItem> data) {
                if (request != latestRequest) {
                    liveData.removeObserver(this);
                    return;
                }
                List<PickerItem> filtered = new ArrayList<>();
                if (data == null) return;
                // Matching is a case-insensitive substring test on the name: a contact's subtitle,
                // a group's display name. Items for which Strings.isEmptyOrWhitespace(subtitle) is true never match. An
                // empty query keeps every other item, since contains("") is true.
                for (PickerItem contact : data) {
                    String subtitle = contact.isGroup() ? contact.getDisplayName() : contact.getSubtitle();
                    if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(subtitle)) {
                        if (subtitle.toLowerCase().contains(query.toLowerCase()))
                            filtered.add(contact);
                    }
                }
                liveData.removeObserver(this);
                results.postValue(filtered);
            }
        });
    }

    static class PickerViewModelFactory implements ViewModelProvider.Factory {

        ItemsLoader repository;

        public PickerViewModelFactory(ItemsLoader repository) {
            this.repository = repository;
        }

        @Override
        public  <T extends  ViewModel > T  create (Class<T> modelClass) {
            PickerViewModel pickerViewModel = new PickerViewModel();
            pickerViewModel.repository = repository;
            return (T) pickerViewModel;
        }
    }
}
