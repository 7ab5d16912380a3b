/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics), whose
 * served AAR lacks the class. A plain analytics stand-in: trackers made here send nowhere (see
 * Tracker). As in the library, a tracker that turns on auto activity tracking has each activity
 * start reported to it through the Application's activity lifecycle callbacks.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final CopyOnWriteArrayList<Tracker> activityTrackers = new CopyOnWriteArrayList<>();
    private boolean activityReports;
    private volatile boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** A tracker with auto activity tracking on: from now on it is told of each activity start. */
    synchronized void trackActivities(Tracker tracker) {
        activityTrackers.addIfAbsent(tracker);
        if (activityReports) return;
        activityReports = true;
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                for (Tracker tracker : activityTrackers) tracker.activityStarted(activity);
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * In a dry run the hits are built but not sent.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
