/*
 * Saves login state at sign-in and tears it down at logout. Sign-in stores credentials and the
 * last-used identifier in preferences, then reschedules the current game's work. Logout cancels
 * revive scheduling and, once the push token sync completes, submits game data, resets services
 * and preferences, and logs out of XMPP on a background thread. It then always restarts the
 * process.
 */
package com.cylevel.youchat.callback;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.LoginType;
import com.cylevel.youchat.api.xmpp.XmppManager;
import com.cylevel.youchat.fcm.PushTokenManager;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.reviver.ReviveScheduler;
import com.cylevel.youchat.reviver.ReviveSchedulerProvider;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.db.StepClubRepository;
import com.cylevel.youchat.util.AppPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SessionReset {

    /**
     * Clears identity, token and registration flags, then persists them in one saveAll; the
     * last-used member id and phone are left untouched and survive logout.
     */
    private static void clearPreferences() {
        final AppPreferences preferences = AppPreferences.getInstance();
        preferences.setMemberId(null);
        preferences.setRegisterEmail(null);
        preferences.setPhoneNumber(null);
        preferences.setRegisterPassword(null);
        preferences.setAccessToken(null);
        preferences.setUserName(null);
        preferences.setDeviceRegistered(false);
        preferences.setPushTokenRegistered(false);
        preferences.setDidAddToFavorites(false);
        preferences.setDevicePendingConfirmation(false);
        preferences.setRegisterReferrerId(null);
        preferences.setRegisterReferrerIdFromUrl(null);
        preferences.saveAll();
    }

    /**
     * Builds the device description as manufacturer and model joined by a space, reads ANDROID_ID,
     * then refreshes and submits the current game's progress. Without a current game nothing is
     * sent.
     */
    private static void sendDeviceInfo(final Context context) {
        final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
        final String deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        final StepClubGame gameRepository = StepClubDependencies.getRepository().findCurrentGame();
        if (gameRepository == null) {
            return;
        }

        gameRepository.refreshAndSubmitProgress(context, deviceId, deviceInfo);
    }

    /**
     * Blocks the caller for at most the timeout; a null task returns at once, and failure,
     * interruption or timeout are swallowed.
     */
    private static <T> void awaitTask(
            final Task<T> task,
            final long timeout,
            final TimeUnit timeUnit) {

        if (task == null) {
            return;
        }

        try {
            Tasks.await(task, timeout, timeUnit);
        } catch (final ExecutionException | InterruptedException | TimeoutException ignored) {
            // Waiting is best effort; failures are ignored.
        }
    }

    public static void saveLogin(
            final String memberId,
            final String memberName,
            final String email,
            final String phoneNumber,
            final String accessToken,
            final LoginType loginType) {
        final AppPreferences preferences = AppPreferences.getInstance();
        preferences.setDeviceRegistered(true);
        preferences.setAccessToken(accessToken);
        preferences.setMemberId(memberId);
        preferences.setUserName(memberName);
        preferences.setRegisterEmail(email);
        preferences.setPhoneNumber(phoneNumber);

        // Records which identifier to reuse: member-id and unknown logins keep the member id,
        // email logins keep the email in that same slot, and phone logins keep the phone; the
        // other slot is cleared.
        switch (loginType) {
            case UNKNOWN:
            case MEMBER_ID:
                preferences.setLastUsedMemberId(memberId);
                preferences.setLastUsedPhone(null);
                break;
            case EMAIL:
                preferences.setLastUsedMemberId(email);
                preferences.setLastUsedPhone(null);
                break;
            case PHONE:
                preferences.setLastUsedPhone(phoneNumber);
                preferences.setLastUsedMemberId(null);
                break;
            default:
                break;
        }

        preferences.saveAll();

        // Reschedules the current game's work for the new session; nothing happens without a
        // current game.
        registerDevice();
    }

    /**
     * Clears preferences only; unlike logout it neither restarts the process nor resets services.
     */
    public static void resetSession() {
        clearPreferences();
    }

    private static void registerDevice() {
        final StepClubGame gameRepository = StepClubDependencies.getRepository().findCurrentGame();
        if (gameRepository == null) {
            return;
        }

        gameRepository.rescheduleAll(App.getAppContext());
    }

    public static void logout() {
        final ReviveScheduler reviveSchedulerProvider = ReviveSchedulerProvider.getInstance();
        reviveSchedulerProvider.cancel();

        // The listener fires whether the token sync succeeds or fails; the teardown runs on
        // AsyncTask's background executor because it waits on Realm work and tasks.
        PushTokenManager.syncTokenTask().addOnCompleteListener(taskResult ->
            AsyncTask.execute(() -> {
                try {
                    App.getCacheManager().trackLogout();
                    ShortcutBadger.removeCount(App.getAppContext());

                    // Must run before the resets below, since it reads the current game and
                    // records from StepClubDependencies.
                    saveContacts();

                    ServiceLocator.resetAll();
                    StepClubDependencies.reset(App.getAppContext());

                    clearPreferences();
                    XmppManager.getInstance().logout(false);

                    final Task<?> tokenTask;
                    // A successful sync yields a further task, which is awaited for up to 2
                    // seconds; a failed sync skips the wait.
                    if (taskResult.isSuccessful()) {
                        tokenTask = taskResult.getResult();
                    } else {
                        tokenTask = null;
                    }

                    awaitTask(tokenTask, 2, TimeUnit.SECONDS);
                } finally {
                    // The restart sits in finally, so the process is rebuilt even if a teardown
                    // step throws.
                    ProcessPhoenix.triggerRebirth(App.getAppContext());
                }
            })
        );
    }

    /**
     * Does nothing without a current game. Otherwise it submits device info, then runs the record
     * delete on the game's Realm thread and waits for it, ignoring execution failures.
     */
    private static void saveContacts() {
        final Context context = App.getAppContext();
        final StepClubRepository realmRepository = StepClubDependencies.getRecords();
        final StepClubGame factory = StepClubDependencies.getRepository().findCurrentGame();

        if (factory == null) {
            return;
        }

        sendDeviceInfo(context);

        try {
            final RealmFunction<Void> readContacts = new ContactSyncTransaction(
                    realmRepository, factory);

            RealmThreads.getStepClubThread().execute(readContacts);
        } catch (ExecutionException | InterruptedException ignored) {
        }
    }
}
