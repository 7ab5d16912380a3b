/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics), whose served AAR
 * lacks the class. There is no analytics service here: a hit is written to the log, with the
 * tracking id, instead of being sent.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean exceptionReporting;
    private boolean autoActivityTracking;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
        if (enable) analytics.trackActivities(this);
    }

    /** An activity started: with auto activity tracking on, a screen hit named after its class. */
    void activityStarted(Activity activity) {
        if (!autoActivityTracking) return;
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        hit.put("&cd", activity.getClass().getCanonicalName());
        send(hit);
    }

    public void send(Map<String, String> params) {
        if (analytics.isDryRunEnabled()) {
            return;
        }
        Log.i(TAG, "hit for " + trackingId + ": " + params);
    }
}
