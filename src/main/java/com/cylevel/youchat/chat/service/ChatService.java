/*
 * Android service that keeps the XmppManager session alive, in one of two modes chosen by the
 * static inForeground flag before the service is created. In normal mode, onCreate cancels the
 * wake alarm, adds the friend-request badge listener, starts the reconnect timer and registers
 * three local broadcast receivers. Connection broadcasts then switch between retrying every 20 s
 * and a keep-alive presence every 120 s, and an invalid token stops the service. In foreground
 * mode it only connects through XmppConnectionHolder and, on Android O and later, posts an ongoing
 * notification. Unbinding while logged out with storage permission restarts the one-minute alarm.
 */
package com.cylevel.youchat.chat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cylevel.youchat.App;
import com.cylevel.youchat.BroadcastIntents;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.xmpp.XmppManager;
import com.cylevel.youchat.api.vcard.VCardVersionExtension;
import com.cylevel.youchat.callback.subscription.SubscriptionListener;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppLog;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;

public class ChatService extends Service {
    /**
     * Static so AlarmManagerReceiver can check it without binding; true from onCreate until
     * onDestroy.
     */
    private static boolean running;
    /**
     * Set by AlarmManagerReceiver before it starts the service; read in onCreate and
     * onStartCommand to choose the mode.
     */
    private static boolean inForeground;
    private XmppManager xmppClient;
    private Timer keepAliveTimer;
    private final IBinder binder = new LocalBinder();
    private Timer reconnectTimer;

    /**
     * Keeps the friend-request count broadcast current; a removed request also has its
     * notification, keyed by phone, cancelled.
     */
    private SubscriptionListener badgeListener = new SubscriptionListener() {
        private void updateFriendRequestsBadge() {
            int count = ServiceLocator.getSyncManager().getCount();
            LocalBroadcastManager.getInstance(App.getAppContext())
                    .sendBroadcast(BroadcastIntents.createFriendRequestsCountIntent(count));
        }

        @Override
        public void onSubscriptionAdded(SubscriptionRequest subscription) {
            updateFriendRequestsBadge();
        }

        @Override
        public void onSubscriptionRemoved(SubscriptionRequest subscription) {
            NotificationHelper.cancelFriendRequestNotification(App.getAppContext(),
                    subscription.getPhone());
            updateFriendRequestsBadge();
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connect starts only when the network is connected, no connect is already in
            // progress and the client still wants to reconnect, so repeated broadcasts don't stack
            // connects.
            NetworkInfo.State state = (NetworkInfo.State) intent.getSerializableExtra("state");
            if (state == NetworkInfo.State.CONNECTED &&
                    !xmppClient.isConnecting() &&
                    xmppClient.shouldReconnect()) {
                xmppClient.connect(null);
            }
        }
    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connected: retrying stops, presence is sent at once and the keep-alive starts.
            // Disconnected: the keep-alive stops and retrying begins.
            if (xmppClient.isConnected()) {
                cancelReconnectTimer();
                sendPresence();
                startKeepAliveTimer();
            } else {
                cancelKeepAliveTimer();
                startReconnectTimer();
            }
        }
    };

    private BroadcastReceiver tokenInvalidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both timers are cancelled before stopSelf, since their threads are not tied to the
            // service lifecycle and would keep running.
            cancelKeepAliveTimer();
            cancelReconnectTimer();
            stopSelf();
            AppLog.logTaggedInfoIfEnabled("ChatService", "mTokenInvalidReceiver: stopSelf");
        }
    };

    /**
     * Returns null when no NotificationManager is available; otherwise mgr is not used further. A
     * tap opens MainChatActivity on page 0 as a launcher intent with SINGLE_TOP, so an activity
     * already on top is reused; FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 1323
     * and refreshes its extras.
     */
    private Notification buildForegroundNotification(Context context) {
        NotificationManager mgr = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
        if (mgr == null) {
            return null;
        }

        Intent intent = MainChatActivity.createIntentForPage(context, 0);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 1323, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(context, "you_chat_step_club");
        builder.setCategory(context.getString(R.string.step_club_title));
        // Minimum priority, ongoing and silent: the user can't swipe it away and it makes no sound
        // while the service runs.
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setOngoing(true);
        builder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(getString(R.string.chat_service_synchronizing_history));
        builder.setSound(null, 0);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    /**
     * Nulling the field after cancel lets the start methods and onDestroy call this any number of
     * times.
     */
    private void cancelKeepAliveTimer() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
    }

    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isForeground() {
        return inForeground;
    }

    /**
     * Cancelling first keeps at most one keep-alive timer. The task runs on the Timer's own
     * thread, first after 120,000 ms and then every 120,000 ms; sendPresence returns early if the
     * connection has dropped.
     */
    private void startKeepAliveTimer() {
        cancelKeepAliveTimer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                sendPresence();
            }
        };
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(timerTask, 120 * 1000, 120 * 1000);
    }

    /**
     * Same single-timer rule as the keep-alive: the first try comes after 20,000 ms and then every
     * 20,000 ms, each skipped while a connect is in progress or the client no longer wants to
     * reconnect.
     */
    private void startReconnectTimer() {
        cancelReconnectTimer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!xmppClient.isConnecting() && xmppClient.shouldReconnect()) {
                    xmppClient.connect(null);
                }
            }
        };
        reconnectTimer = new Timer();
        reconnectTimer.schedule(timerTask, 20 * 1000, 20 * 1000);
    }

    /**
     * Nothing is sent while disconnected. The presence carries the status plus a VCardVersionExtension built
     * from the status version and the user's avatar hash.
     */
    private void sendPresence() {
        if (!xmppClient.isConnected())
            return;
        Presence presence = new Presence(Presence.Type.available,
                AppPreferences.getInstance().getProfileStatus(), 0, Presence.Mode.available);

        String username = AppPreferences.getInstance().getUserKey();
        long version = AppPreferences.getInstance().getProfileStatusVersion();

        Realm realm = RealmUtil.getContactRealm();
        try {
            RealmQuery<Attachment> query = realm.where(Attachment.class);
            query.equalTo("username", username);
            Attachment avatar = query.findFirst();
            // Without an avatar attachment the presence is sent without the VCardVersionExtension.
            if (avatar != null) {
                // The checksum is read here, before the finally block closes the Realm, because a
                // managed Realm object can't be read once its Realm is closed.
                VCardVersionExtension jabberData = new VCardVersionExtension(CardVersion.makeTag(version, avatar.getChecksum()));
                presence.addExtension(jabberData);
            }
        } finally {
            // The Realm is closed on every path.
            if (realm != null) {
                realm.close();
            }
        }
        // Sent after the Realm is closed, with or without the extension.
        xmppClient.sendPresence(presence, null);
    }

    public void disconnect() {
        disconnectWithPresence(false);
    }

    /**
     * Hands the flag to xmppClient.connectDeferred with a null second argument; disconnect passes
     * false.
     */
    public void disconnectWithPresence(boolean sendPresence) {
        xmppClient.connectDeferred(sendPresence, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logTaggedInfoIfEnabled("ChatService", "onBind: ChatService");

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the mode check, so isRunning is true in both modes and AlarmManagerReceiver
        // won't start the service again while it runs.
        running = true;

        xmppClient = XmppManager.getInstance();

        // In foreground mode (started by the alarm, the app closed) the app's kept connection is
        // brought online, as the revive worker does; its login starts history sync. Timers,
        // receivers and the badge listener are not set up.
        if (isForeground()) {
            ServiceLocator.getSocketClient().execute(new Runnable() {
                @Override
                public void run() {
                    AppPreferences prefs = AppPreferences.getInstance();
                    try {
                        // A SmackException is swallowed and nothing retries here, since this mode
                        // sets up no timers.
                        XmppConnectionHolder.getManager(prefs.getUserName(), prefs.getAccessToken()).connect();
                    } catch (SmackException ignored) {}
                }
            });
            return;
        }
        // A fresh receiver can cancel the alarm because initAlarm rebuilds a matching
        // PendingIntent; in normal mode the one-minute alarm is thus stopped.
        AlarmManagerReceiver wakeReceiver = new AlarmManagerReceiver();
        wakeReceiver.initAlarm(getBaseContext());
        wakeReceiver.cancelAlarm();

        AppLog.logTaggedInfoIfEnabled("ChatService", "onCreate: ChatService");

        ServiceLocator.getSyncManager().addListener(badgeListener);
        // Retrying starts right away, before any connection broadcast arrives.
        startReconnectTimer();

        LocalBroadcastManager lbVM = LocalBroadcastManager.getInstance(this);
        // These are local broadcast actions; onDestroy unregisters all three receivers.
        lbVM.registerReceiver(networkReceiver, new IntentFilter("connection.changed"));
        lbVM.registerReceiver(connectionReceiver, new IntentFilter("xmpp.connection.changed"));
        lbVM.registerReceiver(tokenInvalidReceiver, new IntentFilter("access.token.invalid"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbVM = LocalBroadcastManager.getInstance(this);
        lbVM.unregisterReceiver(networkReceiver);
        lbVM.unregisterReceiver(connectionReceiver);
        lbVM.unregisterReceiver(tokenInvalidReceiver);

        // Timers run on their own threads and would outlive the service if not cancelled here.
        cancelReconnectTimer();
        cancelKeepAliveTimer();
        running = false;

        AppLog.logTaggedInfoIfEnabled("ChatService", "onDestroy: ChatService");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logTaggedInfoIfEnabled("ChatService", "onStartCommand: ChatService");

        if (isForeground()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only on Android O and later, where a service started with startForegroundService
                // must call startForeground; 11802 is the notification id.
                startForeground(11802, buildForegroundNotification(getBaseContext()));
            }
        }

        // Not sticky: if the system kills the service, it is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.logTaggedInfoIfEnabled("ChatService", "onUnBind: ChatService");

        // Same condition as DeviceBootedReceiver uses: only when logged out with storage
        // permission is the alarm started and, on O and later, the foreground notification
        // removed.
        if (!App.isLoggedIn() && AppPreferences.getInstance().isStoragePermissionGranted()) {
            AlarmManagerReceiver alarm = new AlarmManagerReceiver();
            alarm.initAlarm(ChatService.this);
            alarm.startRepeatingAlarm();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }

        // Returning true makes the system call onRebind when a client binds again while the
        // service is still alive.
        return true;
    }

    /**
     * Gives clients in the same process the service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }
}
