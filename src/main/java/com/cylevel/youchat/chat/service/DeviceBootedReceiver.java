/*
 * Broadcast receiver that restores background work for any intent it gets; the intent's action is
 * not checked. It starts the one-minute AlarmManagerReceiver alarm when the user is logged out and
 * storage permission is granted. It then resumes the active StepClubGame if the repository has
 * one, and calls execute on ServiceHolder's delete scheduler.
 */
package com.cylevel.youchat.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.util.AppPreferences;

public class DeviceBootedReceiver extends BroadcastReceiver {
    private static final String logTag = DeviceBootedReceiver.class.getSimpleName();

    private void triggerSync() {
        ServiceHolder.getDeleteScheduler().execute();
    }

    private void scheduleChallenge(Context context) {
        StepClubGame item = StepClubDependencies.getRepository().findActiveGame();
        if (item == null) {
            Log.d(logTag, "There is no challenge to schedule");
            return;
        }

        // Resuming is left to the game itself, given the receiver's context.
        item.resume(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!App.isLoggedIn() && AppPreferences.getInstance().isStoragePermissionGranted()) {
            AlarmManagerReceiver alarm = new AlarmManagerReceiver();
            alarm.initAlarm(context);
            alarm.startRepeatingAlarm();
        }

        scheduleChallenge(context);
        triggerSync();
    }
}
