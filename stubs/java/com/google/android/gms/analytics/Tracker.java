/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics), whose served AAR
 * lacks the class. There is no analytics service here: a hit is written to the log, with the
 * tracking id, instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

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
    }

    public void send(Map<String, String> params) {
        if (analytics.isDryRunEnabled()) {
            return;
        }
        Log.i(TAG, "hit for " + trackingId + ": " + params);
    }
}
