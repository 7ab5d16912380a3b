package com.cylevel.youchat.stepclub.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.util.ThreadUtils;

/**
 * Receives a game's alarms: the start alarm starts it locally, the repeating tick submits the
 * steps counted so far and the finish alarm submits the final count. Each alarm carries the
 * game's uuid. The steps are sent with this device's ANDROID_ID and "MANUFACTURER MODEL" as
 * the step source.
 */
public class StepChallengeBroadcastListener extends BroadcastReceiver {
    private static final String ACTION_START = "com.cylevel.youchat.stepclub.START";
    private static final String ACTION_TICK = "com.cylevel.youchat.stepclub.TICK";
    private static final String ACTION_FINISH = "com.cylevel.youchat.stepclub.FINISH";
    private static final String EXTRA_UUID = "uuid";

    private static PendingIntent createIntent(Context context, String action, int requestCode, String uuid) {
        Intent intent = new Intent(context, StepChallengeBroadcastListener.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_UUID, uuid);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent createStartIntent(Context context, String uuid) {
        return createIntent(context, ACTION_START, 1, uuid);
    }

    public static PendingIntent createTickIntent(Context context, String uuid) {
        return createIntent(context, ACTION_TICK, 2, uuid);
    }

    public static PendingIntent createFinishIntent(Context context, String uuid) {
        return createIntent(context, ACTION_FINISH, 3, uuid);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Made here, on the main thread, because the repository observes its game id changes.
        final GameRepository repository = StepClubDependencies.getRepository();
        final PendingResult result = goAsync();
        // The game is read from the step club realm and the steps are sent over HTTP, so the
        // work runs off the main thread.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(context.getApplicationContext(), repository, intent);
                } finally {
                    result.finish();
                }
            }
        });
    }

    private void handle(Context context, GameRepository repository, Intent intent) {
        StepClubGame game = repository.findGameById(intent.getStringExtra(EXTRA_UUID));
        if (game == null) {
            return;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            if (StepClubGameState.JOINED.equals(game.getState())) {
                game.start(context, true);
            }
        } else if (ACTION_TICK.equals(action)) {
            game.refreshAndSubmitProgress(context, deviceId, deviceName);
        } else if (ACTION_FINISH.equals(action)) {
            game.refreshAndSubmitFinish(context, deviceId, deviceName);
        }
    }
}
