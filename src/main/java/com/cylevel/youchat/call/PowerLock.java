/*
 * Tracks which of five audio outputs a call can use, keeps one of them selected and routes the
 * call's sound to it through AudioManager. updateSpeakerTypes rebuilds the availability table,
 * select changes the choice and runs the change callback, and route applies the choice to the
 * device only while the object is active. start registers a receiver whose plug, SCO and Bluetooth
 * events refresh the table and may switch the output; release unregisters it. setActive(true) must
 * come before any choice reaches the device, and setActive(false) restores the audio mode that was
 * saved.
 */
package com.cylevel.youchat.call;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * The audio outputs of a call. Types: 0 speaker, 1 ear piece, 2 wired headset, 3 USB headset,
 * 4 Bluetooth. While started it follows headsets being plugged in and out and runs the change
 * callback whenever the available outputs or the selected one change.
 */
public class PowerLock {

    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onChange;
    /**
     * Indexed by type number 0 to 4. Index 0 is always true, and the whole table is rebuilt on
     * each updateSpeakerTypes.
     */
    private final boolean[] speakerTypes = new boolean[5];
    private int selectedType = 1;
    private boolean started;
    /**
     * route touches AudioManager only while this is true.
     */
    private boolean active;
    /**
     * Read just before the switch to communication mode, so setActive(false) can put back whatever
     * mode was there.
     */
    private int savedMode;

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must be read before the refresh, or a plug-in or pull-out could not be told apart
            // from other events.
            boolean headsetBefore = isHeadsetConnected();
            updateSpeakerTypes();
            // A headset plugged in takes the sound; pulled out, the sound goes back to the ear
            // piece.
            if (!headsetBefore && isHeadsetConnected()) {
                // Preference goes Bluetooth, then USB, then wired. With only a wired headset
                // plugged in, types 3 and 4 are false, so type 2 is chosen.
                select(speakerTypes[4] ? 4 : speakerTypes[3] ? 3 : 2);
            } else if (headsetBefore && !isHeadsetConnected()) {
                select(1);
            } else {
                // Other events only refresh the table. The callback still runs so listeners see
                // the new set of outputs; in the branches above, select runs it instead.
                onChange.run();
            }
        }
    };

    private PowerLock(Context context, Runnable onChange) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onChange = onChange;
        updateSpeakerTypes();
    }

    public static PowerLock create(Context context, Runnable onChange) {
        return new PowerLock(context, onChange);
    }

    private void updateSpeakerTypes() {
        speakerTypes[0] = true;
        // The ear piece counts as present only on devices with the telephony feature.
        speakerTypes[1] = context.getPackageManager().hasSystemFeature("android.hardware.telephony");
        speakerTypes[2] = audioManager.isWiredHeadsetOn();
        speakerTypes[3] = false;
        speakerTypes[4] = false;
        // getDevices needs API 23. Older devices rely on isWiredHeadsetOn alone, so types 3 and 4
        // stay false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        speakerTypes[2] = true;
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        speakerTypes[3] = true;
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        speakerTypes[4] = true;
                        break;
                }
            }
        }
        // An output that went away can't stay selected
        if (!speakerTypes[selectedType]) {
            // Example: Bluetooth is selected and then disconnected, so speakerTypes[4] is false
            // and the selection falls back to 1, or to 0 on a device without telephony. No
            // callback runs here.
            selectedType = speakerTypes[1] ? 1 : 0;
        }
    }

    private void select(int type) {
        // An unavailable type is ignored: nothing changes and no callback runs.
        if (!speakerTypes[type]) {
            return;
        }
        selectedType = type;
        // While inactive, the choice is only stored; setActive(true) applies it later through
        // route.
        if (active) {
            route();
        }
        onChange.run();
    }

    private void route() {
        // Any type other than 0 turns the speakerphone off, which leaves the ear piece or a wired
        // headset to the system's default routing.
        audioManager.setSpeakerphoneOn(selectedType == 0);
        if (selectedType == 4) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public synchronized void start() {
        // Repeated calls are ignored, so the receiver is registered once per start/release pair.
        if (started) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(deviceReceiver, filter);
        updateSpeakerTypes();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Active puts the device in communication mode and routes the sound to the selected output;
     * inactive gives the previous mode back.
     */
    public synchronized void setActive(boolean active) {
        // Ignoring a repeated true keeps savedMode from being overwritten with the communication
        // mode itself.
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            route();
        } else {
            audioManager.setSpeakerphoneOn(false);
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setMode(savedMode);
        }
    }

    public synchronized void release() {
        if (started) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // hence the started check.
            context.unregisterReceiver(deviceReceiver);
            started = false;
        }
    }

    public boolean isHeadsetConnected() {
        return speakerTypes[2] || speakerTypes[3] || speakerTypes[4];
    }

    public boolean isSpeakerOn() {
        return selectedType == 0;
    }

    public boolean[] getSpeakerTypes() {
        // A copy, so callers cannot change the table.
        return speakerTypes.clone();
    }

    public int getSelectedType() {
        return selectedType;
    }

    public int getVolume() {
        return selectedType;
    }

    /**
     * Selects the output by its type number, for example "0" for the speaker.
     */
    public void setSelectedType(String type) {
        // The string must be a decimal from "0" to "4". Other text throws NumberFormatException,
        // and a number outside that range fails on the array index in select.
        select(Integer.parseInt(type));
    }
}
