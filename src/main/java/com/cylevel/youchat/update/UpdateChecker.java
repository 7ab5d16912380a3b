/*
 * Adds a version check that returns LiveData, plus starting and stopping the download, to the
 * AppUpdater operations.
 */
package com.cylevel.youchat.update;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import com.cylevel.youchat.update.download.AppUpdater;

interface UpdateChecker extends AppUpdater {
    LiveData<Boolean> checkForUpdate(Context context);

    void stopDownload(Context context);

    void startDownload(Context context);
}
