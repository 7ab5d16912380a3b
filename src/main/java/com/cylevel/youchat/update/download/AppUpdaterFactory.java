/*
 * Builds an AppUpdater with no fields of its own: each method reads the saved download id again
 * through getDownloadId and passes it to DownloadUtils. openStore either opens the store page or
 * enqueues the APK with the system DownloadManager, then hands the new id to
 * UpdateHelper.saveDownloadId. canDownload and resume use the same DownloadUtils.isDownloadStale
 * check, so resume installs through UpdateHelper exactly when canDownload would report true.
 */
package com.cylevel.youchat.update.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.cylevel.youchat.R;
import com.cylevel.youchat.UpdateHelper;
import com.cylevel.youchat.util.DownloadUtils;

public class AppUpdaterFactory {

    public static AppUpdater create() {
        return new AppUpdater() {
            @Override
            public boolean canDownload(Context context) {
                return DownloadUtils.isDownloadStale(context, getDownloadId(context));
            }

            @Override
            public boolean isDownloadInProgress(Context context) {
                return DownloadUtils.isDownloadActive(context, getDownloadId(context));
            }

            @Override
            public void resume(Activity activity) {
                // A running download goes on in the DownloadManager by itself; a finished one is
                // installed.
                long downloadId = getDownloadId(activity);
                if (DownloadUtils.isDownloadStale(activity, downloadId)) {
                    UpdateHelper.installUpdate(activity, downloadId);
                }
            }

            @Override
            public long getDownloadId(Context context) {
                // -1L is the fallback passed for the read; nothing is cached here, so each call
                // sees the id saved at that moment.
                return DownloadUtils.getSavedDownloadId(context, -1L);
            }

            @Override
            public void openStore(Context context, String downloadLink, String storeUrl, String packageName) {
                // The APK is downloaded and its id saved for the progress and install steps; without
                // a download link the store page opens.
                if (TextUtils.isEmpty(downloadLink)) {
                    // TextUtils.isEmpty treats both null and an empty link as missing, so either
                    // one opens the store.
                    UpdateHelper.openStoreLink(context, storeUrl, packageName);
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink));
                request.setTitle(context.getString(R.string.main_chat_activity_downloading_new_version_title));
                request.setMimeType("application/vnd.android.package-archive");
                // The file takes the link's last path segment as its name, so a link ending in
                // /builds/app.apk is saved as app.apk in the app's external Downloads folder.
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                        Uri.parse(downloadLink).getLastPathSegment());
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                UpdateHelper.saveDownloadId(context, manager.enqueue(request));
            }
        };
    }
}
