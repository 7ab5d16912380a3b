/*
 * Sets and cancels a one-minute repeating wake-up alarm that fires back into this receiver, and on
 * each firing starts ChatService in foreground mode unless it is already running. initAlarm must
 * run before cancelAlarm or startRepeatingAlarm, since both use the fields it fills.
 */
package com.cylevel.youchat.chat.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class AlarmManagerReceiver extends BroadcastReceiver {
    private PendingIntent pendingIntent = null;
    private android.app.AlarmManager alarmManager = null;

    public void cancelAlarm() {

        alarmManager.cancel(pendingIntent);
    }

    public void initAlarm(Context context) {

        alarmManager = (android.app.AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);

        // With a fixed request code and target, every instance builds a matching PendingIntent, so
        // an alarm set by one instance can be cancelled by another, as ChatService does.
        pendingIntent = PendingIntent.getBroadcast(context, 8463857, new Intent(context, AlarmManagerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startRepeatingAlarm() {
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            // ignore nasty error
        }

        // Fires at once, then every 60,000 ms of elapsed time, waking the device if it is asleep.
        alarmManager.setRepeating(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                1 * 60 * 1000, // 1 minute
                pendingIntent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!ChatService.isRunning()) {
            // The flag is set before the start so that ChatService's onCreate and onStartCommand
            // take the foreground path; on Android O and later that path calls startForeground,
            // which startForegroundService requires.
            ChatService.setInForeground(true);

            Intent chatService = new Intent(context, ChatService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(chatService);
            } else {
                context.startService(chatService);
            }
        }
    }
}
