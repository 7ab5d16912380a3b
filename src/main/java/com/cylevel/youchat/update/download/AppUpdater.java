package com.cylevel.youchat.update.download;

import android.app.Activity;
import android.content.Context;

/**
 * Fetches a new app version: from the store, or as an APK through the DownloadManager, whose id
 * is kept across restarts.
 */
public interface AppUpdater {
    /**
     * True when the saved download has finished within the last hour and waits to be installed.
     */
    boolean canDownload(Context context);

    /**
     * True while the saved download is pending, running or paused.
     */
    boolean isDownloadInProgress(Context context);

    void resume(Activity activity);

    /**
     * The saved download id, or -1 when there is none.
     */
    long getDownloadId(Context context);

    void openStore(Context context, String downloadLink, String storeUrl, String packageName);
}
