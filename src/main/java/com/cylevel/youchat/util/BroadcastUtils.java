/*
 * Subscribes and unsubscribes receivers on the LocalBroadcastManager built from
 * App.getAppContext(), so callers need no Context of their own.
 */
package com.cylevel.youchat.util;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cylevel.youchat.App;

/**
 * Registers receivers for the app's local "connection.changed" broadcast.
 */
public class BroadcastUtils {

    public static void registerConnectionReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(App.getAppContext())
                .registerReceiver(receiver, new IntentFilter("connection.changed"));
    }

    public static void unregisterConnectionReceiver(BroadcastReceiver receiver) {
        // This drops the receiver from every filter it was registered with, so pass the same
        // instance that was given to registerConnectionReceiver.
        LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(receiver);
    }
}
