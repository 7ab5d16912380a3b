/*
 * Foreground service that listens to the device step counter and posts an ongoing step club
 * notification. onCreate registers the listener on Android 4.4 and later, and onDestroy removes
 * it. Each sensor reading is only logged. A start intent without a true "stop" extra moves the
 * service into the foreground with the notification, and tapping that notification opens the chat
 * screen's step game. A true "stop" extra takes the service out of the foreground, removes the
 * notification and stops the service.
 */
package com.cylevel.youchat.stepclub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;

public class SensorListenerService extends Service implements SensorEventListener {

    private static final String TAG = SensorListenerService.class.getSimpleName();

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // TYPE_STEP_COUNTER exists from API 19, so older devices get no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            registerSensor();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering removes this listener from every sensor it was registered for; any
        // exception is swallowed so destruction still completes.
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        } catch (Exception ignore) {}
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The step counter reports the total steps since the last reboot as a float in values[0];
        // here the value is only logged.
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            Log.d(TAG, "Sensor value: " + event.values[0]);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a restart by the system; the service keeps running and its
        // foreground state is left unchanged.
        if (intent == null) return START_STICKY;

        boolean stop = intent.getBooleanExtra("stop", false);
        if (stop) {
            stopForeground(true);
            stopSelf();
        } else {
            // 1322 is the notification id, and any later update or cancel of this notification
            // must use the same id. START_NOT_STICKY means the service is not recreated if its
            // process is killed.
            startForeground(1322, buildNotification(App.getAppContext()));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    private Notification buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when the notification service is unavailable.
        if (notificationManager == null) return null;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainChatActivity.class);
        // addParentStack builds the back stack from MainChatActivity's declared parents, so back
        // from the step game returns through them.
        stackBuilder.addNextIntent(MainChatActivity.createStepGameIntent(context, "1"));
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0, so the new
        // intent and its extras take effect.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "you_chat_step_club");
        notificationBuilder.setContentText(context.getString(R.string.step_club_title));
        // Minimum priority keeps the notification low in the shade, and ongoing stops the user
        // from swiping it away.
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        notificationBuilder.setContentTitle(context.getString(R.string.step_club_title));
        // This second setContentText replaces the one above, so the visible text is the
        // game-running message.
        notificationBuilder.setContentText(context.getString(R.string.step_club_game_is_running));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_notifications));
        notificationBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
        notificationBuilder.setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    private void registerSensor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        try {
            // Unregistering first keeps a second call from adding the listener twice.
            sensorManager.unregisterListener(this);
        } catch (Exception ignore) {}
        // getDefaultSensor returns null on devices without a step counter.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
