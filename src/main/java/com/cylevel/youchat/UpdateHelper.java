/*
 * Drives installing a downloaded app update and opening the app's store page. installUpdate first
 * checks the unknown-sources setting. When installs from outside the store are off, it shows a
 * dialog that either sends the user to security settings or clears the saved download id and
 * closes the activity. Otherwise it hands the download id to installDownloaded. The saved id lives
 * in default shared preferences under one key, and both the exit path and the install path write
 * -1 there before finishing the activity.
 */
package com.cylevel.youchat;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

public class UpdateHelper {

    /**
     * The activity is finished on the exit and install paths but not on the settings path, where
     * the activity itself receives the settings result.
     */
    public static void installUpdate(final Activity activity, long downloadId) {

        if(!isUnknownSourcesAllowed(activity)) {
            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(activity);
            dialog.setMessage(activity.getString(R.string.main_chat_activity_dialog_allow_unknown_app_message));
            dialog.setPositiveButton(activity.getString(R.string.main_chat_activity_dialog_allow_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in = new Intent();
                            in.setAction(Settings.ACTION_SECURITY_SETTINGS);
                            // The activity receives the settings screen's result under request
                            // code 6; this method does not retry the install itself.
                            activity.startActivityForResult(in, 6);
                        }
                    }
            );
            dialog.setNegativeButton(activity.getString(R.string.main_chat_activity_dialog_exit_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes -1, the same value resetDownloadId uses, before the activity
                            // is closed.
                            saveDownloadId(activity, -1L);
                            activity.finish();
                        }
                    }
            );
            dialog.create().show();
        } else {
            installDownloaded(activity, downloadId);
        }
    }

    public static void resetDownloadId(Context context) {
        saveDownloadId(context, -1l);
    }

    /**
     * Stores the id under KEY_DOWNLOAD; apply() makes the value visible to later reads from the
     * same preferences at once but writes it to disk in the background, and a null Long fails when
     * unboxed for putLong.
     */
    public static void saveDownloadId(Context context, Long downloadId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_DOWNLOAD", downloadId);
        editor.apply();
    }

    /**
     * Tries rateUrl first. Only if no activity can handle that view intent does it build a store
     * details address from packageName and try again; a second failure is logged and swallowed.
     */
    public static void openStoreLink(Context context, String rateUrl, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(rateUrl)));
        } catch (ActivityNotFoundException rateErr) {
            String marketUrl = null;

            try {
                Log.d("VersionControl", "Unable to open link" + rateUrl);
                marketUrl = "https://play.google.com/store/apps/details?id=" + packageName;
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(marketUrl)));
            } catch (ActivityNotFoundException marketErr) {
                Log.d("VersionControl", "Unable to open link" + marketUrl);
            }
        }
    }

    /**
     * Builds the install intent in one of two ways depending on platform level and starts it only
     * when a URI for the downloaded file was found. In every case it clears the saved id and
     * finishes the activity, so a missing file ends the flow without an install screen.
     */
    private static void installDownloaded(Activity activity, long downloadId) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Intent installIntent;
        Uri contentUri = null;

        // From Android N on, plain file URIs cannot be handed to other apps, so the content URI
        // from DownloadManager is used and read access is granted along with it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            contentUri = dm.getUriForDownloadedFile(downloadId);
            if (contentUri != null) {
                installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            }
        } else {
            installIntent = new Intent(Intent.ACTION_VIEW);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // Older platforms look up the download's local path; an empty cursor, a null path or a
            // file that no longer exists all leave contentUri null.
            Cursor c = dm.query(query);
            if(c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                String path = c.getString(columnIndex);
                File apkFile = path != null ? new File(path) : null;

                if(apkFile != null && apkFile.exists()) {
                    contentUri = Uri.fromFile(apkFile);
                    installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                }
            }
            c.close();
        }

        if(contentUri != null) {
            activity.startActivity(installIntent);
        }
        // Reset download id
        saveDownloadId(activity, -1l);
        activity.finish();
    }

    /**
     * Reads the global unknown-sources flag with 0 as the default when it is absent, so only an
     * explicit 1 counts as allowed.
     */
    private static boolean isUnknownSourcesAllowed(Context context) {
        return 1 == Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
    }
}
