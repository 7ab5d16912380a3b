package com.cylevel.youchat.stepclub;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's step counter. getTotalSteps is the counter's last reading (steps since boot), so a
 * game counts its steps as the difference from the reading it took at its start. Listeners hear
 * every new reading.
 */
public class GameClock implements SensorEventListener {
    private final Context context;
    private final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();
    private volatile long totalSteps;

    private GameClock(Context context) {
        this.context = context;
        listen();
    }

    public static GameClock create(Context context, StepClubFactory factory) {
        return new GameClock(context.getApplicationContext());
    }

    /**
     * Registers for the counter's readings; without the sensor nothing is counted.
     */
    private void listen() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            return;
        }
        sensorManager.unregisterListener(this);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * True when the device has a step counter.
     */
    public boolean isAvailable(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /**
     * True when steps can be counted: the device has a step counter and, from Android Q on, the
     * user allowed reading physical activity.
     */
    public boolean isStepClubEnabled(Context context) {
        if (!isAvailable(context)) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called once reading physical activity is allowed: registers again for readings and starts
     * the foreground service that keeps counting while the app is in the background.
     */
    public void start(Context context) {
        listen();
        context.startService(new Intent(context, SensorListenerService.class));
    }

    public long getTotalSteps() {
        return totalSteps;
    }

    public void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER) {
            return;
        }
        totalSteps = (long) event.values[0];
        for (ProgressListener listener : listeners) {
            listener.onProgress(totalSteps, 0);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
