/*
 * Ties update checks, permission requests, XMPP reconnection and startup cleanup to the lifecycle
 * of one activity. register installs application-level callbacks that forward the owner's start,
 * resume, pause and stop to onStart, onResume, onPause and onStop. onStart reconnects XMPP when
 * needed and then shows the welcome popup or asks for permissions. onResume resumes a download,
 * starts one or checks the server, and onStop stops the download. The startupDone flag is shared
 * by initialize and onStart, so the cleanup runs once until reset.
 */
package com.cylevel.youchat.update;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.service.ChatService;
import com.cylevel.youchat.fcm.PushTokenManager;
import com.cylevel.youchat.reviver.ReviveSchedulerProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.StickerManager;

import app.cleanup.CleanerHolder;

public class LaunchController implements LaunchHandler {
    private PermissionHelper permissions;
    private SessionState updateState;
    private XmppHelper xmpp;
    private UpdateChecker updater;
    /**
     * Set by whichever of initialize or onStart runs the one-time cleanup first; only reset clears
     * it.
     */
    private boolean startupDone = false;
    /**
     * Set only by initialize and reported by isInitialized.
     */
    private boolean ready;
    /**
     * Kept so that unregister can remove exactly these callbacks.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private LaunchController() {
    }

    public static LaunchController create(PermissionHelper permissions, SessionState updateState, XmppHelper xmpp,
                                          UpdateChecker updater) {
        LaunchController controller = new LaunchController();
        controller.permissions = permissions;
        controller.updateState = updateState;
        controller.xmpp = xmpp;
        controller.updater = updater;
        return controller;
    }

    private void reconnectXmpp() {
        xmpp.connectXmpp();
    }

    /**
     * Order matters: a running download is resumed before a new one is considered, and the server
     * is asked only when neither applies.
     */
    private void handleUpdate(Activity activity) {
        if (updater.isDownloadInProgress(activity)) {
            updater.resume(activity);
        } else if (updater.canDownload(activity)) {
            updater.startDownload(activity);
        } else {
            observeUpdateStatus(activity);
        }
    }

    /**
     * observeForever keeps the observer until it removes itself on the first non-null value, so
     * each call adds one observer that holds the activity until the result arrives. A true result
     * stops the chat service.
     */
    private void observeUpdateStatus(final Activity activity) {
        final LiveData<Boolean> status = updater.checkForUpdate(activity);
        status.observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean update) {
                if (update == null) return;
                status.removeObserver(this);
                if (update) stopChatService(activity);
            }
        });
    }

    // Request codes 101 to 103 are handled in PermissionHelper.handlePermissionResult
    private void requestStoragePermissions(Context context) {
        // Neither granted asks for both with code 101; only storage missing uses 102. Contacts
        // alone is asked with 103 only when a rationale is due, so it is not asked here before any
        // earlier request. The casts require an Activity.
        boolean storageGranted = permissions.isGranted(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean contactsGranted = permissions.isGranted(context, android.Manifest.permission.READ_CONTACTS);
        if (!storageGranted && !contactsGranted) {
            String[] permArray = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS};
            permissions.requestPermissions((Activity) context, permArray, 101);
            return;
        }
        if (!storageGranted) {
            String[] permArray = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            permissions.requestPermissions((Activity) context, permArray, 102);
            return;
        }
        if (!contactsGranted) {
            String[] permArray = new String[]{android.Manifest.permission.READ_CONTACTS};
            if (permissions.shouldShowRationale((Activity) context, android.Manifest.permission.READ_CONTACTS))
                permissions.requestPermissions((Activity) context, permArray, 103);
        }
    }

    /**
     * Cleans up pending stickers and, when logged in, syncs the push token.
     */
    private void clearSession(Context context) {
        StickerManager.getInstance().cleanUpPending();
        if (App.isLoggedIn()) PushTokenManager.syncPushToken();
    }

    /**
     * When logged in, the push instance id is deleted before the chat service is stopped.
     */
    private void stopChatService(final Context context) {
        if (App.isLoggedIn()) PushTokenManager.deleteInstanceId(null);
        Intent chatService = new Intent(context, ChatService.class);
        context.stopService(chatService);
    }

    /**
     * Builds a new PendingSync through UpdateModule on every call.
     */
    @Override
    public void syncPending() {
        UpdateModule.createPendingSync().sync();
    }

    @Override
    public void onResume(Activity activity) {
        handleUpdate(activity);
    }

    /**
     * The request and result codes are ignored; any returning result, such as from the settings
     * screen, re-runs the permission requests.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode) {
        requestStoragePermissions(activity);
    }

    @Override
    public void onAttach(Context context) {

    }

    @Override
    public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                              int[] grantResults) {
        return this.permissions.handlePermissionResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * The returned LiveData is not observed, but a newer version still shows the dialog from
     * checkForUpdate itself.
     */
    @Override
    public void onPause(Activity activity) {
        updater.checkForUpdate(activity);
    }

    @Override
    public void initialize(Context context) {
        // Same guard as in onStart, so the cleanup and session work run once until reset.
        if (!startupDone) {
            CleanerHolder.getCleaner().cleanup();
            clearSession(context);
            startupDone = true;
        }
        ready = true;
        // Scheduled on every call while the device is registered and Google Play services are
        // unavailable.
        if (AppPreferences.getInstance().isDeviceRegistered() && !AppPreferences.getInstance().isGooglePlayServicesAvailable())
            ReviveSchedulerProvider.getInstance().schedule(App.getAppContext());
    }

    @Override
    public boolean isInitialized() {
        return ready;
    }

    @Override
    public void onStop(Context context) {
        updater.stopDownload(context);
    }

    @Override
    public void onStart(Context context) {
        // Without sign-in, onStart returns before reconnecting, cleanup, the welcome popup and the
        // permission requests.
        if (!updateState.isSignedIn()) return;

        // Sign-in is checked again on the executor because it may change before the task runs.
        // connectXmpp then queues its own task on the same executor.
        ServiceLocator.getSocketClient().execute(new Runnable() {
            public void run() {
                if (updateState.isSignedIn() && !xmpp.isXmppAuthenticated())
                    reconnectXmpp();
            }
        });

        if (!startupDone) {
            CleanerHolder.getCleaner().cleanup();
            clearSession(context);
            startupDone = true;
        }

        // The welcome popup takes the place of the permission requests on this start; the
        // permissions are asked on a later start once the popup has been shown.
        if (!AppPreferences.getInstance().isWelcomePopUpDisplayed()
                && AppPreferences.getInstance().hasMemberId()
                && !AppPreferences.getInstance().isPendingUserInfo()) StartupRouter.openWelcomePopup((Activity) context);
        else requestStoragePermissions(context);
    }

    @Override
    public void register(final Activity owner) {
        // Removing earlier callbacks first keeps only one set registered. Identity checks then
        // keep other activities of the app from triggering the handlers.
        unregister(owner);
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity == owner) onStart(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == owner) onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == owner) onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == owner) onStop(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        owner.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void unregister(Activity owner) {
        // Does nothing when no callbacks are registered, so repeated calls are allowed.
        if (lifecycleCallbacks != null) {
            owner.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    @Override
    public void openAppStore(Activity activity) {
        // Uses the URLs saved when the user postponed an update in the dialog.
        AppPreferences preferences = AppPreferences.getInstance();
        updater.openStore(activity, preferences.getNewVersionDownloadUrl(), preferences.getNewVersionStoreUrl(),
                activity.getPackageName());
    }

    @Override
    public boolean isAppInForeground() {
        // The app counts as foreground when the process lifecycle is at least STARTED.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    @Override
    public void reset() {
        // After this, the next initialize or signed-in onStart runs the one-time cleanup again.
        startupDone = false;
        ready = false;
    }
}
