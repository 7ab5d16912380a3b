/*
 * Checks the server for a newer client version, offers it in a dialog and follows the resulting
 * download until it is installed. checkForUpdate posts its work to the app's primary handler. That
 * work authenticates, fetches the client info, parses it into UpdateInfo and, when needsUpdate
 * agrees, posts true to the returned LiveData and shows the dialog. Choosing download opens the
 * store through the delegate and calls startDownload, which shows a polled progress dialog and
 * registers a receiver for download-complete broadcasts. The progress dialog, polling handler and
 * task, and the receiver are fields shared by startDownload, stopDownload, dismissProgress and
 * finishUpdate. The download id and whether a download is running or possible come from the
 * delegate.
 */
package com.cylevel.youchat.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Process;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.UpdateHelper;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.update.UpdateInfo;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.update.download.AppUpdater;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DownloadUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AppUpdateManager implements UpdateChecker {
    private static final String TAG = "c";
    /**
     * Receives resume, openStore, canDownload, getDownloadId and isDownloadInProgress unchanged.
     */
    private AppUpdater delegate;
    private AlertDialog updateDialog;
    private ProgressDialog progressDialog;
    /**
     * The runnable now posted on handler. showProgress replaces both fields, and dismissProgress
     * and stopDownload use them to stop the polling loop.
     */
    private Runnable progressTask;
    private Handler handler;
    /**
     * Non-null while a receiver registered by startDownload is live. stopDownload unregisters it
     * and sets it back to null.
     */
    private BroadcastReceiver downloadReceiver;

    private AppUpdateManager() {

    }

    /**
     * The constructor is private, so this is the only way to build a manager, and it always has a
     * delegate.
     */
    public static AppUpdateManager create(AppUpdater delegate) {
        AppUpdateManager manager = new AppUpdateManager();
        manager.delegate = delegate;
        return manager;
    }

    /**
     * The dialog is built once and reused on later calls, so the title and style set here apply to
     * every download. Max 100 and a null number format show a percentage bar without the count
     * text.
     */
    private void showProgress(Context context, long downloadId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.main_chat_activity_downloading_new_version_title));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
        }
        progressDialog.show();

        // Polls the download progress every two seconds until the callbacks are removed
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
        // Any earlier task is removed above before this field is overwritten; once replaced, the
        // old runnable could no longer be cancelled and two loops would update the same dialog.
        progressTask = new Runnable() {
            @Override
            public void run() {
                // Progress is read only while the dialog is showing, but the task reschedules
                // itself either way, so the loop keeps running after a dismiss until its callbacks
                // are removed. A result of -1 leaves the bar where it was.
                if (progressDialog != null && progressDialog.isShowing()) {
                    int progress = DownloadUtils.getDownloadProgress(context, downloadId);
                    if (progress != -1) progressDialog.setProgress(progress);
                }
                handler.postDelayed(this, 2000);
            }
        };

        // A no-argument Handler is bound to the calling thread's Looper, so showProgress must run
        // on a thread that has one. The zero delay makes the first poll happen as soon as that
        // Looper reaches it.
        handler = new Handler();
        handler.postDelayed(progressTask, 0);
    }

    /**
     * A 401 whose reason is requestForbidden marks that the account logged in on another device
     * and logs out, with no toast. Any other error shows the error's own message resource.
     */
    private void handleError(Context context, ApiResult<String> result) {
        ApiError error = result.getError();
        if (error.getCode() == 401 && "requestForbidden".equals(error.getReason())) {
            AppPreferences.getInstance().setLoginAnotherDevice(true);
            SessionReset.logout();
            return;
        }
        Toast.makeText(context, error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the polling but keeps the dialog object, so the next showProgress reuses it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (handler != null && progressTask != null) {
            handler.removeCallbacks(progressTask);
        }
    }

    /**
     * Returns true when the server version is newer and either the update is required or the
     * version was never postponed. Example: installed 40, server 42, postponed version 42 gives 42
     * > 42, so false and no dialog; server 43 gives true.
     */
    private boolean needsUpdate(Context context, UpdateInfo updateInfo) {
        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get app version", e);
            // If the package lookup fails, the update is treated as not needed.
            return false;
        }
        // The installed version code is stored on every check that reaches this point, whether or
        // not an update follows.
        AppPreferences.getInstance().setVersionCurrent(packageInfo.versionCode);

        boolean canUpdate = packageInfo.versionCode < updateInfo.getVersionCode();
        if (!canUpdate) return false;

        // Mandatory or deprecated versions skip the postponed-version test, so the dialog returns
        // on every check until the app is updated.
        boolean expired = updateInfo.isMandatory() || updateInfo.isDeprecated();
        if (expired) return true;

        return updateInfo.getVersionCode() > AppPreferences.getInstance().getNewVersion();
    }

    /**
     * Clears the stored download id through UpdateHelper and stops the progress dialog. It is used
     * when a download ends without a file to install.
     */
    private void finishUpdate(Context context) {
        UpdateHelper.resetDownloadId(context);
        dismissProgress();
    }

    /**
     * Returns an empty LiveData at once. The posted runnable then sets exactly one value on each
     * path that does not throw: false on an auth failure, a client-info failure or a parse
     * failure, otherwise needsUpdate's answer.
     */
    public LiveData<Boolean> checkForUpdate(Context context) {
        MutableLiveData<Boolean> result = new MutableLiveData<>();

        App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
                // Authentication comes first; only its failure goes through handleError, which may
                // log the user out.
                ApiResult<String> response = ServiceLocator.getHttpRequestSender().authenticate(
                        AppPreferences.getInstance().getMemberId(),
                        AppPreferences.getInstance().getAccessToken());

                if (!response.isSuccess()) {
                    handleError(context, response);
                    result.postValue(false);
                    return;
                }

                ApiResult<JSONObject> clientInfo = ServiceLocator.getHttpRequestFactory().requestAndroidClientInfo(2);

                // A failed client-info request posts false with no message to the user.
                if (!clientInfo.isSuccess()) {
                    result.postValue(false);
                    return;
                }

                try {
                    UpdateInfo updateInfo = new UpdateInfo(clientInfo.getValue());
                    if (needsUpdate(context, updateInfo)) {
                        // The value is posted before the dialog is shown, so observers learn of
                        // the update even while the dialog is open.
                        result.postValue(true);
                        showUpdateDialog(context, updateInfo);
                    } else {
                        result.postValue(false);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "App version parse failed");
                    result.postValue(false);
                }
            }
        });
        return result;
    }

    @Override
    public void resume(Activity activity) {
        delegate.resume(activity);
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons must be pressed. For a mandatory
     * or deprecated version, the negative button exits the app instead of postponing.
     */
    public void showUpdateDialog(Context context, final UpdateInfo updateInfo) {
        final String packageName = context.getPackageName();

        final boolean useExit = updateInfo.isMandatory() || updateInfo.isDeprecated();

        final String downloadLink = updateInfo.getDownloadLink();
        final String storeUrl = updateInfo.getStoreUrl();

        AlertDialog.Builder alertBox = new AlertDialog.Builder(context);

        // The server message is parsed as HTML and then linkified for web, phone, map and e-mail
        // text, so both marked-up and plain links become spans.
        SpannableString spannableString = new SpannableString(Html.fromHtml(updateInfo.getDownloadMessage()));
        Linkify.addLinks(spannableString, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.EMAIL_ADDRESSES);

        alertBox.setMessage(spannableString)
                .setTitle(R.string.main_chat_activity_update_app_dialog_title)
                .setNegativeButton(useExit
                                ? R.string.main_chat_activity_dialog_exit_label
                                : R.string.main_chat_activity_update_later_button_title,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (useExit) {
                                    // Exit kills the whole process rather than finishing an
                                    // activity.
                                    Process.killProcess(Process.myPid());
                                } else {
                                    // These stored values let needsUpdate suppress the same
                                    // version later and let openAppStore reuse its URLs.
                                    AppPreferences.getInstance().setNewVersion((long) updateInfo.getVersionCode());
                                    AppPreferences.getInstance().setNewVersionDownloadUrl(updateInfo.getDownloadLink());
                                    AppPreferences.getInstance().setNewVersionStoreUrl(updateInfo.getStoreUrl());
                                    AppPreferences.getInstance().saveAll();
                                }
                            }
                        })
                .setPositiveButton(R.string.main_chat_activity_download_button_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store is opened and the download tracked with the same
                                // context the dialog was built with.
                                AppUpdateManager.this.openStore(context, downloadLink, storeUrl, packageName);
                                startDownload(context);
                            }
                        });

        alertBox.setCancelable(false);

        updateDialog = alertBox.create();
        updateDialog.show();

        // The message view exists only after show(). The movement method is what makes the
        // linkified spans clickable, and the null check covers a dialog without that view.
        TextView textView = updateDialog.findViewById(android.R.id.message);
        if (textView != null) textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * openStore goes straight to the delegate, so the choice between download link and store URL
     * is made there.
     */
    @Override
    public void openStore(Context context, String downloadLink, String storeUrl, String packageName) {
        delegate.openStore(context, downloadLink, storeUrl, packageName);
    }

    /**
     * The receiver is unregistered with the given context, which must be the one startDownload
     * registered it with. The dialog is dismissed and polling stopped, but the stored download id
     * is left as it is.
     */
    @Override
    public void stopDownload(Context context) {
        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            handler.removeCallbacks(progressTask);
        }
    }

    /**
     * Reads the delegate's current download id, starts the progress poll for it and replaces any
     * earlier receiver with one bound to that id.
     */
    @Override
    public void startDownload(final Context context) {
        final long downloadId = getDownloadId(context);

        showProgress(context, downloadId);

        if (downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
        }
        downloadReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                            long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                            // With no download id (-1), any completion broadcast just ends the
                            // update.
                            boolean canCancelDownload = downloadId != -1;
                            if (!canCancelDownload) {
                                finishUpdate(context);
                                return;
                            }

                            // Broadcasts about other downloads are ignored, leaving the receiver
                            // in place.
                            if (download_id != downloadId) return;

                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            Cursor c = manager.query(query);

                            // A missing row means the download no longer exists, so the update
                            // ends.
                            if (c.moveToFirst()) {

                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                // Paused, running and pending leave the dialog and receiver as
                                // they are. Success installs through UpdateHelper, and the cast
                                // requires the receiving context to be an Activity. Failed or any
                                // unknown status ends the update and clears the id.
                                switch (status) {
                                    case DownloadManager.STATUS_PAUSED:
                                    case DownloadManager.STATUS_RUNNING:
                                    case DownloadManager.STATUS_PENDING:
                                        break;
                                    case DownloadManager.STATUS_SUCCESSFUL:
                                        UpdateHelper.installUpdate((Activity) context, downloadId);
                                        dismissProgress();
                                        break;
                                    case DownloadManager.STATUS_FAILED:
                                    default:
                                        finishUpdate(context);
                                        break;
                                }
                            } else {
                                finishUpdate(context);
                            }

                            // The cursor is closed after both branches.
                            c.close();
                        }
                    }
                };

        // The receiver stays registered after any broadcast, including a successful one, until
        // stopDownload or the next startDownload.
        context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * This and the next two methods pass straight to the delegate. LaunchController uses
     * isDownloadInProgress and canDownload to choose between resuming, starting a download and
     * checking.
     */
    public boolean canDownload(Context context) {
        return delegate.canDownload(context);
    }

    public long getDownloadId(Context context) {
        return delegate.getDownloadId(context);
    }

    @Override
    public boolean isDownloadInProgress(Context context) {
        return delegate.isDownloadInProgress(context);
    }
}
