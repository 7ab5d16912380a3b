package com.cylevel.youchat;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.cylevel.youchat.calls.service.NotificationActionsHandler;
import com.cylevel.youchat.calls.util.NotificationUtils;
import com.cylevel.youchat.groupcall.service.GroupCallNotificationActionsHandler;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.reviver.ReviveSchedulerProvider;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.Realm;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * The single Application object also observes the process lifecycle for app start and stop.
 */
public class App extends MultiDexApplication implements LifecycleObserver {

    /* App/Application context.
    Note: When an app process is started, a single Application instance in the APK is instantiated.
    So there is only one instance of application in a process. As it is a single instance,
    it is mostly used to share global state across multiple activities. */
    private static Application application;

    private static com.cylevel.youchat.util.analytics.AnalyticsTracker cacheManager;

    private static Handler primaryHandler, secondaryHandler, lowPriorityHandler;

    private static Realm realm;

    public static boolean globalFlag;

    static {
        // This runs when the class loads, before onCreate, so DeliveryReceiptManager is already
        // disabled when Smack is initialized there.
        SmackConfiguration.addDisabledSmackClass(DeliveryReceiptManager.class);
        globalFlag = false;
    }

    /**
     * Per instance: the settings-store setup on foreground runs at most once, and only after the
     * device is registered.
     */
    private boolean foregroundHandled = false;

    public static Handler getPrimaryHandler() {
        return primaryHandler;
    }


    private void registerNotificationReceivers(Context context) {
        // Set up receiver to handle actions from call notifications
        IntentFilter intentFilter = new IntentFilter("com.cylevel.youchat.call.service.notify");
        context.registerReceiver(new NotificationActionsHandler(), intentFilter);

        // Set up receiver to handle actions from group call notifications
        IntentFilter groupCallIntentFilter = new IntentFilter("com.cylevel.youchat.groupcall.service.notify");
        context.registerReceiver(new GroupCallNotificationActionsHandler(), groupCallIntentFilter);
    }

    /**
     * Returns the application's global context.
     *
     * @return Application context
     */
    public static Context getAppContext() {
        // application is set at the top of onCreate. Calling this before then throws
        // NullPointerException.
        return application.getApplicationContext();
    }

    /* A Handler allows you to send and process Message and Runnable objects associated with a thread's
    MessageQueue. Each Handler instance is associated with a single thread and that thread's message queue.
    When you create a new Handler, it is bound to the thread / message queue of the thread that is creating it
    -- from that point on, it will deliver messages and runnables to that message queue and execute them as they
    come out of the message queue. */

    /**
     * Returns application's secondary background handler.
     *
     * @return Handler
     */
    public static Handler getSecondaryHandler() {
        return secondaryHandler;
    }

    /**
     * Returns application's low priority background handler.
     *
     * @return Handler
     */
    public static Handler getLowPriorityHandler() {
        return lowPriorityHandler;
    }

    /**
     * Returns application's primary realm instance.
     *
     * @return Realm
     */
    public static synchronized Realm getRealm() {
        // Opened lazily on the first call and then shared. The method is synchronized, so one
        // instance is opened.
        if (realm == null) {
            realm = RealmUtil.getChatRealm();
        }
        return realm;
    }

    /**
     * Returns application's cache manager instance.
     *
     * @return AnalyticsTracker
     */
    public static com.cylevel.youchat.util.analytics.AnalyticsTracker getCacheManager() {
        if (cacheManager == null) {
            // Needs getAppContext, so it is only valid once onCreate has set application.
            cacheManager = com.cylevel.youchat.util.analytics.AnalyticsTracker.getInstance(getAppContext());
        }
        return cacheManager;
    }

    public static boolean isLoggedIn() {
        return AppPreferences.getInstance().isGooglePlayServicesAvailable();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so secondary dex classes can load before onCreate.
        MultiDex.install(this);
    }

    /**
     * When the whole process stops and the device is registered, the revive scheduler is armed
     * only if the Play Services preference is false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppClosed() {
        if (AppPreferences.getInstance().isDeviceRegistered()) {
            if (!AppPreferences.getInstance().isGooglePlayServicesAvailable()) {
                ReviveSchedulerProvider.getInstance().schedule(getAppContext());
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        // If the device wasn't registered yet, the flag stays false and the next foreground tries
        // again.
        if (foregroundHandled) return;
        if (AppPreferences.getInstance().isDeviceRegistered()) {
            ServiceLocator.getSettingsStore().initialize(getAppContext());
            foregroundHandled = true;
        }
    }

    @Override
    public void onCreate() {
        // This must come first, because getAppContext and everything below read application.
        application = this;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        int flags = getApplicationInfo().flags;
        boolean inDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        super.onCreate();
        // Realm.init must run before any getRealm call opens a realm.
        Realm.init(getAppContext()); // Initialize realm database

        //Create handler for background tasks
        HandlerThread primaryThread = new HandlerThread("Computation", Process.THREAD_PRIORITY_DEFAULT);
        // start() must come before getLooper(), which returns null for a thread that hasn't
        // started. All three threads share the name "Computation".
        primaryThread.start();

        primaryHandler = new Handler(primaryThread.getLooper());

        //Create handler for low priority background tasks
        HandlerThread lowPriorityThread = new HandlerThread("Computation", Process.THREAD_PRIORITY_BACKGROUND);
        lowPriorityThread.start();

        lowPriorityHandler = new Handler(lowPriorityThread.getLooper());

        //Create handler for background tasks
        HandlerThread secondaryThread = new HandlerThread("Computation", Process.THREAD_PRIORITY_DEFAULT);
        secondaryThread.start();
        secondaryHandler = new Handler(secondaryThread.getLooper());

        // The tracker is created here on first use, after application is set.
        getCacheManager().trackAppStart();

        // initialize smack app
        new AndroidSmackInitializer().initialize();

        // create notification channels
        NotificationUtils.createNotificationChannels();

        // register notification receivers
        registerNotificationReceivers(getAppContext());

        // The settings store attaches last, after Smack, the notification channels and the
        // receivers are set up.
        ServiceLocator.getSettingsStore().onAttach(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
