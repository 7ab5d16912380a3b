package com.cylevel.youchat.stepclub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestServers;
import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.stepclub.model.StepChallengeBroadcastListener;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.StepClubGameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * A step club game joined from the step club screen, started by its start alarm (or by the
 * server, when the shared game's start comes first) and synced from the running game's refresh
 * and by the repeating tick: the server gets the steps the phone's step counter counted since the
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class StepClubTest {

    @Test
    public void joinedGameSyncsTheCountedSteps() throws Exception {
        TestServers.start();
        final Context context = RuntimeEnvironment.getApplication();
        // the phone: its id and its step counter
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a0d41b7e386");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(counter);
        final TestAccounts.Member owner = TestSession.owner();

        final StepsClubActivity activity = Robolectric.buildActivity(StepsClubActivity.class).setup().get();
        // the user allows reading physical activity when the screen asks
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {12000f}).build());

        TestSession.waitFor("the join screen", () -> activity.findViewById(R.id.join_button) != null);
        activity.findViewById(R.id.join_button).performClick();
        final StepClubGame[] game = new StepClubGame[1];
        TestSession.waitFor("the joined game", () -> {
            game[0] = StepClubDependencies.getRepository().findActiveGame();
            return game[0] != null;
        });

        // Robolectric hands an explicit broadcast only to a receiver whose filter has its action
        IntentFilter actions = new IntentFilter();
        actions.addAction("com.cylevel.youchat.stepclub.START");
        actions.addAction("com.cylevel.youchat.stepclub.TICK");
        context.registerReceiver(new StepChallengeBroadcastListener(), actions, Context.RECEIVER_NOT_EXPORTED);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        fire(alarms, StepChallengeBroadcastListener.createStartIntent(context, game[0].getUuid()));
        TestSession.waitFor("the start", () -> {
            StepClubGameState state = StepClubDependencies.getRepository().findGameById(game[0].getUuid()).getState();
            return StepClubGameState.LOCALLY_STARTED.equals(state) || StepClubGameState.STARTED.equals(state);
        });

        // the steps walked so far, sent from the running game's refresh, then by the next tick
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {12850f}).build());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        waitForSteps(owner, game[0], 850);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {12900f}).build());
        fire(alarms, StepChallengeBroadcastListener.createTickIntent(context, game[0].getUuid()));
        waitForSteps(owner, game[0], 900);

        // the screen's model refreshed before its game had loaded still refreshes once it has
        com.cylevel.youchat.stepclub.view.StepsClubViewModel model = new com.cylevel.youchat.stepclub.view.StepsClubViewModel
                .ViewModelFactory(StepClubDependencies.getRepository(), StepClubDependencies.getClubRepository())
                .create(com.cylevel.youchat.stepclub.view.StepsClubViewModel.class);
        String device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        model.joinGame(context, "5f2c9a0d41b7e386", device);
        model.getGame().observeForever(loaded -> { });
        model.setUserId(game[0].getUuid());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {12950f}).build());
        model.joinGame(context, "5f2c9a0d41b7e386", device);
        waitForSteps(owner, game[0], 950);

        // the step counting service, once asked to stop, stops and lets the counter go
        Intent stop = new Intent(context, SensorListenerService.class).putExtra("stop", true);
        SensorListenerService service = Robolectric.buildService(SensorListenerService.class, stop).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The server's count of the member's steps, as the game stored on the phone has it. */
    private static void waitForSteps(final TestAccounts.Member owner, final StepClubGame game, final int steps) throws Exception {
        TestSession.waitFor(steps + " steps synced", () -> {
            for (StepClubPlayer player : StepClubDependencies.getRepository().findGameById(game.getUuid()).getParticipants()) {
                if (owner.memberId.equals(player.getMemberId())) return player.getSteps() == steps;
            }
            return false;
        });
    }

    /**
     * The time of the game's alarm has come (unless the alarm is gone: the server started the
     * shared game first).
     */
    private static void fire(ShadowAlarmManager alarms, PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (operation.equals(alarm.operation)) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
    }
}
