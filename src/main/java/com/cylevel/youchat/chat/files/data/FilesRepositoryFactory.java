/*
 * Wires the files screen's provider: a FailedFilesRepository that runs a new FailedFilesQuery
 * through the Realm thread from RealmThreads.getMainThread().
 */
package com.cylevel.youchat.chat.files.data;

import com.cylevel.youchat.chat.files.presentation.FilesProvider;
import com.cylevel.youchat.realmthread.RealmThreads;

public class FilesRepositoryFactory {

    public static FilesProvider create() {
        return new FailedFilesRepository(RealmThreads.getMainThread(), new FailedFilesQuery());
    }

}
