/*
 * Serves the file list asynchronously. loadFiles returns an empty LiveData at once, and the list
 * is posted to it after the Realm thread has run FailedFilesQuery for the given chat id.
 */
package com.cylevel.youchat.chat.files.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.chat.files.presentation.FilesProvider;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;

import io.realm.Realm;

import java.util.List;

public class FailedFilesRepository implements FilesProvider {

    private DefaultRealmThread realmManager;
    private FailedFilesQuery failedQuery;

    public FailedFilesRepository(DefaultRealmThread realmManager, FailedFilesQuery failedQuery) {
        this.realmManager = realmManager;
        this.failedQuery = failedQuery;
    }

    @Override
    public LiveData<List<FileAttachment>> loadFiles(final String chatId) {
        // Each call creates a new LiveData, so every chat id gets its own stream, and the view
        // model's switchMap swaps between them.
        final MutableLiveData<List<FileAttachment>> liveData = new MutableLiveData<>();
        RealmConsumer consumer = new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                List<FileAttachment> files = failedQuery.findFailedFiles(realm, chatId);
                // postValue hands the list to observers on the main thread from whatever thread
                // the consumer runs on; until then the LiveData has no value.
                liveData.postValue(files);
            }
        };
        realmManager.postAsync(consumer);
        return liveData;
    }
}
