/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging), which is
 * not served at a pre-AndroidX version. There is no push service here: the service handles the
 * intents a push delivery starts it with (action "com.google.firebase.MESSAGING_EVENT", the
 * message in the extras, or "com.google.firebase.messaging.NEW_TOKEN" with a "token" extra) and
 * hands them to the subclass on a background thread, as the push library does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                            onNewToken(intent.getStringExtra("token"));
                        } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                            onMessageReceived(new RemoteMessage(intent.getExtras()));
                        }
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
